/*
 * Sends a bitmap to a backend for species identification and turns the JSON reply into an
 * IdentificationResult or a typed IdentificationError. The image is downscaled to at most 512 px
 * on its longest side and JPEG-encoded. Standard mode then posts it as a base64 data URI inside
 * JSON to the standard host. Other modes upload the bytes to a pre-issued slot and post a JSON job
 * request, falling back to a multipart post of the image. Slots are fetched in batches and cached
 * per session token behind a mutex, usage figures in replies go out through onUsageUpdated, and
 * 401 replies (and 403 on identification calls) clear the stored session.
 */
package com.draritro.birdy.service.backend

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log

import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.service.identification.BirdIdentificationService
import com.draritro.birdy.service.identification.IdentificationError
import com.draritro.birdy.service.identification.IdentificationRequest
import com.draritro.birdy.service.identification.IdentificationResult
import com.draritro.birdy.service.identification.RecognitionEntitlement
import com.draritro.birdy.service.identification.RecognitionMode
import com.draritro.birdy.service.identification.RecognitionQuotaError
import com.draritro.birdy.service.identification.RecognitionUsage
import com.draritro.birdy.service.identification.SubscriptionPlan

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * The providers are invoked on every request rather than captured once, so changes to region, mode
 * or app version apply to the next call; the default requestIdProvider yields a new random UUID
 * each time, and transport is the single point through which every HTTP exchange passes.
 */
class BackendIdentificationService(
    private val baseUrl: String = "https://backend-cn.example",
    private val standardBaseUrl: String = "https://backend.example",
    private val sessionStore: BackendSessionStore,
    private val selectedRegionCodeProvider: () -> String? = { null },
    private val recognitionModeProvider: () -> RecognitionMode = { RecognitionMode.STANDARD },
    private val onUsageUpdated: (RecognitionUsage) -> Unit = {},
    private val appVersionProvider: () -> String = { "2.1.0" },
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() },
    private val transport: BackendTransport = HttpUrlConnectionBackendTransport(),
) : BirdIdentificationService {
    // Session token the cached slots were issued for; null until the first advanced request, and
    // compared on every take so slots never outlive their session.
    private var uploadSlotSessionToken: String? = null
    private val uploadSlotMutex = Mutex()
    // FIFO queue of unused upload slots; each slot is removed when taken, so it is handed out at
    // most once.
    private val advancedUploadSlots = ArrayDeque<AdvancedUploadSlot>()

    // Region and mode are read from the providers at call time, not at construction.
    override suspend fun identify(bitmap: Bitmap): IdentificationResult =
        identify(bitmap, IdentificationRequest(regionCode = selectedRegionCodeProvider(), mode = recognitionModeProvider()))

    override suspend fun identify(bitmap: Bitmap, requestContext: IdentificationRequest): IdentificationResult {
        // A missing token fails before any encoding or network work.
        val sessionToken = sessionStore.sessionToken ?: throw IdentificationError.Unauthorized
        val jpegData = bitmap
            .resizedForBackendIdentification(maxDimension = 512)
            .toJpegBytes(quality = 70)
            ?: throw IdentificationError.ParseFailed
        // The size limit runs before the mode branch, so it applies to every mode.
        if (jpegData.size > MAX_IMAGE_BYTES) throw IdentificationError.ParseFailed

        val requestId = requestIdProvider()
        // An explicit mode in the request wins; null falls back to the provider.
        val mode = requestContext.mode ?: recognitionModeProvider()
        val request = when (mode) {
            RecognitionMode.STANDARD -> {
                // Standard mode returns here and skips the shared response handling below;
                // identifyStandard encodes its own JPEG from the bitmap with the same size and
                // quality.
                return identifyStandard(bitmap, requestContext.regionCode, sessionToken)
            }
            else -> {
                // Falls back to a multipart upload when the direct upload fails.
                try {
                    advancedDirectRequest(
                        sessionToken = sessionToken,
                        requestId = requestId,
                        regionCode = requestContext.regionCode,
                        jpegData = jpegData,
                    )
                } catch (e: IdentificationError) {
                    // Authorization failures propagate instead of triggering the multipart retry
                    // with the same token.
                    if (e == IdentificationError.Unauthorized || e == IdentificationError.Forbidden) throw e
                    multipartAdvancedRequest(
                        sessionToken = sessionToken,
                        requestId = requestId,
                        regionCode = requestContext.regionCode,
                        jpegData = jpegData,
                    )
                } catch (e: CancellationException) {
                    // Must come before the generic catch, otherwise coroutine cancellation would
                    // be swallowed and turned into a multipart retry.
                    throw e
                } catch (_: Exception) {
                    // Any other failure from the slot fetch, slot upload or JSON handling also
                    // falls back to multipart.
                    multipartAdvancedRequest(
                        sessionToken = sessionToken,
                        requestId = requestId,
                        regionCode = requestContext.regionCode,
                        jpegData = jpegData,
                    )
                }
            }
        }

        // The request is either the JSON job request referencing an uploadId or the multipart
        // post; both are handled identically from here.
        val response = transport.execute(request)
        if (response.statusCode !in 200..299) {
            // Clearing the session makes later calls fail fast with Unauthorized at the token
            // check.
            if (response.statusCode == 401 || response.statusCode == 403) sessionStore.clear()
            throw identificationError(response.body, response.statusCode)
        }

        val root = JSONObject(response.body)
        val status = root.optString("status")
        // A missing status reads as an empty string and is reported as "unknown_status".
        if (status != "succeeded") {
            throw IdentificationError.NetworkError(status.ifEmpty { "unknown_status" })
        }
        val result = root.getJSONObject("result")
        // Usage is optional in the reply; the callback only fires when it is present.
        root.optJSONObject("usage")?.let { onUsageUpdated(it.toRecognitionUsage()) }
        Log.i(
            TAG,
            "identification finished jobId=${root.optString("jobId")} requestId=${root.optString("requestId")} remaining=${root.optJSONObject("usage")?.optInt("remaining", -1) ?: -1}",
        )

        return IdentificationResult(
            speciesName = result.getString("speciesName"),
            chineseName = result.optString("chineseName").takeIf { it.isNotBlank() && it != "null" },
            latinName = result.optString("latinName").takeIf { it.isNotBlank() && it != "null" },
            confidence = result.optDouble("confidence", 0.0),
            source = result.optString("source", "backend").ifEmpty { "backend" },
            category = parseCategory(result.optString("category")),
            needsCalibration = result.optBoolean("needsCalibration", false),
        )
    }

    private fun multipartAdvancedRequest(
        sessionToken: String,
        requestId: String,
        regionCode: String?,
        jpegData: ByteArray,
    ): BackendRequest {
        // A fresh random boundary is generated for each request and used in both the header and
        // the body.
        val boundary = UUID.randomUUID().toString()
        return BackendRequest(
            url = "${baseUrl.trimEnd(*charArrayOf())}${RecognitionMode.ADVANCED.endpointPath}",
            method = "POST",
            headers = authenticatedHeaders(sessionToken) + ("Content-Type" to "multipart/form-data; boundary=$boundary"),
            body = multipartImageBody(
                boundary = boundary,
                requestId = requestId,
                regionCode = regionCode?.takeIf { it.isNotBlank() },
                jpegData = jpegData,
            ),
        )
    }

    private suspend fun advancedDirectRequest(
        sessionToken: String,
        requestId: String,
        regionCode: String?,
        jpegData: ByteArray,
    ): BackendRequest {
        // Taking a slot may itself trigger a network fetch of a new batch.
        val slot = takeAdvancedUploadSlot(sessionToken)
        val upload = BackendRequest(
            url = slot.url,
            method = slot.method,
            headers = slot.headers,
            body = jpegData,
        )
        // The upload uses only the slot's own method, URL and headers, without the bearer token; a
        // non-2xx status becomes a NetworkError, which identify answers with the multipart
        // fallback.
        val uploadResponse = transport.execute(upload)
        if (uploadResponse.statusCode !in 200..299) {
            throw IdentificationError.NetworkError("oss_upload_http_${uploadResponse.statusCode}")
        }
        val body = JSONObject()
            .put("requestId", requestId)
            .put("uploadId", slot.uploadId)
            .also { json -> regionCode?.takeIf { it.isNotBlank() }?.let { json.put("regionCode", it) } }
        return BackendRequest(
            url = "${baseUrl.trimEnd(*charArrayOf())}${RecognitionMode.ADVANCED.endpointPath}",
            method = "POST",
            headers = authenticatedHeaders(sessionToken) + ("Content-Type" to "application/json"),
            body = body.toString().toByteArray(Charsets.UTF_8),
        )
    }

    private suspend fun takeAdvancedUploadSlot(sessionToken: String): AdvancedUploadSlot = uploadSlotMutex.withLock {
        // A new session token discards slots issued under the previous one.
        if (uploadSlotSessionToken != sessionToken) {
            advancedUploadSlots.clear()
            uploadSlotSessionToken = sessionToken
        }
        // A batch is fetched only once the queue is empty, so up to UPLOAD_SLOT_BATCH_SIZE
        // requests share one fetch.
        if (advancedUploadSlots.isEmpty()) {
            advancedUploadSlots.addAll(fetchAdvancedUploadSlots(sessionToken))
        }
        advancedUploadSlots.removeFirstOrNull()
            ?: throw IdentificationError.NetworkError("empty_upload_slots")
    }

    private suspend fun fetchAdvancedUploadSlots(sessionToken: String): List<AdvancedUploadSlot> {
        val requestBody = JSONObject()
            .put("count", UPLOAD_SLOT_BATCH_SIZE)
            .put("contentType", "image/jpeg")
        val response = transport.execute(
            BackendRequest(
                url = "${baseUrl.trimEnd(*charArrayOf())}/v1/identifications/advanced/uploads",
                method = "POST",
                headers = authenticatedHeaders(sessionToken) + ("Content-Type" to "application/json"),
                body = requestBody.toString().toByteArray(Charsets.UTF_8),
            )
        )
        if (response.statusCode !in 200..299) {
            // A 401 clears the session before the body is mapped to an error.
            if (response.statusCode == 401) sessionStore.clear()
            throw identificationError(response.body, response.statusCode)
        }
        // A missing uploads array is treated as empty, which ends in the empty_upload_slots error
        // below.
        val uploads = JSONObject(response.body).optJSONArray("uploads") ?: JSONArray()
        return buildList {
            for (index in 0 until uploads.length()) {
                // Entries that are not JSON objects are skipped.
                val item = uploads.optJSONObject(index) ?: continue
                val headersJson = item.optJSONObject("headers") ?: JSONObject()
                // Each header value is read as a string, keyed by its JSON field name.
                val headers = headersJson.keys().asSequence().associateWith { key -> headersJson.optString(key) }
                AdvancedUploadSlot(
                    uploadId = item.optString("uploadId"),
                    method = item.optString("method"),
                    url = item.optString("url"),
                    headers = headers,
                    expiresAt = item.optString("expiresAt"),
                ).takeIf { it.isUsable() }?.let(::add)
            }
        }.ifEmpty { throw IdentificationError.NetworkError("empty_upload_slots") }
    }

    // Headers are rebuilt for every request, so the app version provider is consulted each time.
    private fun authenticatedHeaders(sessionToken: String): Map<String, String> = mapOf(
        "Authorization" to "Bearer $sessionToken",
        "X-Birdy-Platform" to "android",
        "X-Birdy-App-Version" to appVersionProvider(),
    )

    private suspend fun identifyStandard(
        bitmap: Bitmap,
        regionCode: String?,
        sessionToken: String,
    ): IdentificationResult {
        val jpegData = bitmap
            .resizedForBackendIdentification(maxDimension = 512)
            .toJpegBytes(quality = 70)
            ?: throw IdentificationError.ParseFailed
        val requestId = requestIdProvider()
        val requestBody = JSONObject()
            .put("image", "data:image/jpeg;base64,${Base64.encodeToString(jpegData, Base64.NO_WRAP)}")
            .put("region", standardRegionDescription(regionCode))
            .put("user_id", sessionStore.userId ?: sessionToken.takeLast(16))
            .put("request_id", requestId)
        val response = transport.execute(
            BackendRequest(
                url = "${standardBaseUrl.trimEnd(*charArrayOf())}${RecognitionMode.STANDARD.endpointPath}",
                method = "POST",
                headers = mapOf("Content-Type" to "application/json"),
                body = requestBody.toString().toByteArray(Charsets.UTF_8),
            )
        )
        if (response.statusCode !in 200..299) {
            if (response.statusCode == 401 || response.statusCode == 403) sessionStore.clear()
            throw identificationError(response.body, response.statusCode)
        }
        val root = JSONObject(response.body)
        if (root.optString("status") != "succeeded") {
            // A status that is present but not "succeeded" is reported verbatim; only a missing
            // one becomes "unknown_status".
            throw IdentificationError.NetworkError(root.optString("status", "unknown_status"))
        }
        val result = root.getJSONObject("result")
        return IdentificationResult(
            speciesName = result.getString("speciesName"),
            chineseName = result.optString("chineseName").takeIf { it.isNotBlank() && it != "null" },
            latinName = result.optString("latinName").takeIf { it.isNotBlank() && it != "null" },
            confidence = result.optDouble("confidence", 0.0),
            source = result.optString("source", "backend").ifEmpty { "backend" },
            category = parseCategory(result.optString("category")),
            needsCalibration = result.optBoolean("needsCalibration", true),
        )
    }

    // For example, null or "" gives "China", while "US" is sent unchanged.
    private fun standardRegionDescription(regionCode: String?): String = when (regionCode) {
        null, "" -> "China"
        else -> regionCode
    }

    private fun identificationError(body: String, statusCode: Int): IdentificationError {
        // 401 and 403 return before the body is parsed, so no usage callback fires for them.
        if (statusCode == 401) return IdentificationError.Unauthorized
        if (statusCode == 403) return IdentificationError.Forbidden

        // A body that is not JSON gives a null root and an empty code, so a 502 becomes
        // NetworkError("HTTP 502").
        val root = runCatching { JSONObject(body) }.getOrNull()
        val error = root?.optJSONObject("error")
        // When an error object exists, its code is used even if empty; a root-level code is read
        // only when there is no error object.
        val code = error?.optString("code") ?: root?.optString("code").orEmpty()
        // Usage is reported even on failure, so quota counters stay current after a rejected
        // request.
        root?.optJSONObject("usage")?.let { onUsageUpdated(it.toRecognitionUsage()) }
        return when (code) {
            "quota_exceeded", "standard_quota_exceeded", "advanced_quota_exceeded" -> {
                // Missing details fall back to feature "image_identification", reason
                // "daily_limit" and an empty resetAt; missing usage or entitlement get zeroed or
                // free-plan defaults.
                val details = error?.optJSONObject("details")
                IdentificationError.QuotaExceeded(
                    RecognitionQuotaError(
                        requestId = root?.optString("requestId").orEmpty(),
                        feature = details?.optString("feature", "image_identification") ?: "image_identification",
                        reason = details?.optString("reason", "daily_limit") ?: "daily_limit",
                        resetAt = details?.optString("resetAt").orEmpty(),
                        usage = root?.optJSONObject("usage")?.toRecognitionUsage()
                            ?: RecognitionUsage(period = "day", used = 0, limit = 0, remaining = 0),
                        entitlement = root?.optJSONObject("entitlement")?.toRecognitionEntitlement()
                            ?: RecognitionEntitlement(
                                plan = SubscriptionPlan.FREE,
                                isActive = false,
                                expiresAt = null,
                                upgradeEligible = true,
                            ),
                    )
                )
            }
            "invalid_image" -> IdentificationError.ParseFailed
            "" -> IdentificationError.NetworkError("HTTP $statusCode")
            "no_animal_detected", "no_species_detected" -> IdentificationError.NoAnimalDetected
            "species_not_in_region" -> IdentificationError.SpeciesNotInSelectedRegion
            else -> IdentificationError.NetworkError(code)
        }
    }

    // Missing counters read as 0 and a missing period as "day".
    private fun JSONObject.toRecognitionUsage(): RecognitionUsage = RecognitionUsage(
        period = optString("period", "day"),
        used = optInt("used"),
        limit = optInt("limit"),
        remaining = optInt("remaining"),
    )

    private fun JSONObject.toRecognitionEntitlement(): RecognitionEntitlement = RecognitionEntitlement(
        plan = if (optString("plan") == "plus") SubscriptionPlan.PLUS else SubscriptionPlan.FREE,
        isActive = optBoolean("isActive"),
        expiresAt = optString("expiresAt").takeIf { it.isNotBlank() && it != "null" },
        upgradeEligible = optBoolean("upgradeEligible"),
    )

    // Matching ignores case under the root locale, so "Bird" gives BIRD; empty or unknown values
    // give UNKNOWN.
    private fun parseCategory(value: String): SpeciesCategory = when (value.lowercase(Locale.ROOT)) {
        "bird" -> SpeciesCategory.BIRD
        "other" -> SpeciesCategory.OTHER
        else -> SpeciesCategory.UNKNOWN
    }

    private fun multipartImageBody(
        boundary: String,
        requestId: String,
        regionCode: String?,
        jpegData: ByteArray,
    ): ByteArray = ByteArrayOutputStream().apply {
        // Parts are written in the order requestId, optional regionCode, then the image file part.
        appendMultipartField(boundary, "requestId", requestId)
        regionCode?.let { appendMultipartField(boundary, "regionCode", it) }
        write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        write("Content-Disposition: form-data; name=\"image\"; filename=\"bird.jpg\"\r\n".toByteArray(Charsets.UTF_8))
        write("Content-Type: image/jpeg\r\n\r\n".toByteArray(Charsets.UTF_8))
        write(jpegData)
        // The image bytes are followed by CRLF and the closing boundary, marked by its trailing
        // "--".
        write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
    }.toByteArray()

    private fun ByteArrayOutputStream.appendMultipartField(boundary: String, name: String, value: String) {
        write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray(Charsets.UTF_8))
        write("$value\r\n".toByteArray(Charsets.UTF_8))
    }

    // For example, 1024x768 gives a ratio of 0.5 and a 512x384 result, while a 400x300 bitmap is
    // returned as is without a copy.
    private fun Bitmap.resizedForBackendIdentification(maxDimension: Int): Bitmap {
        val largestSide = max(width, height)
        if (largestSide <= maxDimension) return this
        val ratio = maxDimension.toFloat() / largestSide.toFloat()
        // Each side is kept at least 1 px: 4000x1 scales the height to 0.128, which rounds to 0
        // and is raised to 1.
        val resizedWidth = (width * ratio).roundToInt().coerceAtLeast(1)
        val resizedHeight = (height * ratio).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(this, resizedWidth, resizedHeight, true)
    }

    // Returns null when compress reports failure; use closes the stream either way.
    private fun Bitmap.toJpegBytes(quality: Int): ByteArray? = ByteArrayOutputStream().use { output ->
        if (compress(Bitmap.CompressFormat.JPEG, quality, output)) output.toByteArray() else null
    }

    companion object {
        /**
         * Limit on the encoded JPEG size in bytes, checked before any request is sent.
         */
        private const val MAX_IMAGE_BYTES = 2_000_000
        private const val TAG = "BackendIdentification"
        /**
         * Number of upload slots requested in one fetch.
         */
        private const val UPLOAD_SLOT_BATCH_SIZE = 5

        /**
         * Decodes the whole byte array with BitmapFactory.
         */
        fun decodeJpegForDebug(bytes: ByteArray): Bitmap =
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
