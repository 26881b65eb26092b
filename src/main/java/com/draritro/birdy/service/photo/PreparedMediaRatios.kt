/*
 * Preloads a ratio for each distinct identifier through an optional loader. It runs at most four
 * loads at once under one 1.5 second limit for the whole batch, and returns whichever positive,
 * finite ratios finished in time.
 */
package com.draritro.birdy.service.photo

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun prepareMediaRatios(
    identifiers: List<String>,
    loader: (suspend (String) -> Float?)?
): Map<String, Float> {
    if (loader == null) return emptyMap()
    val result = ConcurrentHashMap<String, Float>()
    val limit = Semaphore(MEDIA_RATIO_VISIBLE_PRELOAD_CONCURRENCY)
    // On timeout the scope is cancelled and the null result is ignored, so the ratios already
    // stored are still returned.
    withTimeoutOrNull(MEDIA_RATIO_VISIBLE_PRELOAD_TIMEOUT_MS) {
        coroutineScope {
            identifiers.distinct().map { identifier ->
                launch {
                    limit.withPermit {
                        try {
                            val ratio = loader(identifier)
                            // Drops a ratio that arrives after the timeout has cancelled this job.
                            ensureActive()
                            // Rejects NaN, infinity, zero and negative values.
                            if (ratio != null && ratio.isFinite() && ratio > 0f) {
                                result[identifier] = ratio
                            }
                        } catch (e: CancellationException) {
                            // Rethrown so that cancellation from the timeout is not swallowed by
                            // the general catch below.
                            throw e
                        } catch (e: Exception) {
                            // A failed load just leaves this identifier without a ratio.
                        }
                    }
                }
            }.joinAll()
        }
    }
    return result.toMap()
}

private const val MEDIA_RATIO_VISIBLE_PRELOAD_TIMEOUT_MS = 1_500L
private const val MEDIA_RATIO_VISIBLE_PRELOAD_CONCURRENCY = 4
