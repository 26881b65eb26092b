/*
 * Wraps another BirdIdentificationService and caps identifications per calendar day. Each call
 * first reserves a slot under today's key. A refused reservation throws QuotaExceeded without
 * reaching the delegate, and a delegate failure releases the slot, so only finished calls stay
 * counted. Days follow a fixed time zone, not the device's.
 */
package com.draritro.birdy.service.identification

import android.graphics.Bitmap
import java.time.LocalDate
import java.time.ZoneId

/**
 * Both providers use the same zone, so the reset instant is the start of the day after the keyed
 * one. At UTC+8 that is 16:00Z on the key's own date.
 */
class DailyIdentificationLimitService(
    private val delegate: BirdIdentificationService,
    private val usageStore: ClientDailyIdentificationUsageStore,
    private val dailyLimit: Int = DEFAULT_DAILY_LIMIT,
    private val dayKeyProvider: () -> String = { LocalDate.now(BIRDY_DAY_ZONE).toString() },
    private val resetAtProvider: () -> String = {
        LocalDate.now(BIRDY_DAY_ZONE)
            .plusDays(1)
            .atStartOfDay(BIRDY_DAY_ZONE)
            .toInstant()
            .toString()
    },
) : BirdIdentificationService {
    override suspend fun identify(bitmap: Bitmap): IdentificationResult {
        return identifyWithinLimit {
            delegate.identify(bitmap)
        }
    }

    override suspend fun identify(bitmap: Bitmap, request: IdentificationRequest): IdentificationResult {
        return identifyWithinLimit {
            delegate.identify(bitmap, request)
        }
    }

    // Reserves one use for the current day; the reservation is released again if the block fails.
    private suspend fun identifyWithinLimit(
        block: suspend () -> IdentificationResult,
    ): IdentificationResult {
        // Read once so that the release below targets the same day even if midnight passes while
        // the delegate runs.
        val dayKey = dayKeyProvider()
        val reservation = usageStore.reserve(dayKey, dailyLimit)
        if (!reservation.accepted) {
            throw IdentificationError.QuotaExceeded(
                RecognitionQuotaError(
                    requestId = "",
                    feature = CLIENT_DAILY_IDENTIFICATION_FEATURE,
                    reason = "daily_limit",
                    resetAt = resetAtProvider(),
                    usage = reservation.usage,
                    entitlement = RecognitionEntitlement(
                        SubscriptionPlan.FREE,
                        true,
                        null,
                        false,
                    ),
                )
            )
        }

        // Catching Throwable also covers coroutine cancellation, so a cancelled call returns its
        // slot before the error is rethrown unchanged.
        return try {
            block()
        } catch (error: Throwable) {
            usageStore.release(dayKey)
            throw error
        }
    }

    companion object {
        const val DEFAULT_DAILY_LIMIT = 100
        const val CLIENT_DAILY_IDENTIFICATION_FEATURE = "client_daily_identification"
        private val BIRDY_DAY_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
    }
}
