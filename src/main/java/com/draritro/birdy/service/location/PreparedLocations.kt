package com.draritro.birdy.service.location

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves display names for the distinct coordinates, at most four at a time and within a
 * bounded wait. Coordinates without a name by then are left out of the result.
 */
suspend fun prepareLocations(
    coordinates: List<Pair<Double, Double>>,
    resolver: LocationResolver?,
    locale: Locale = Locale.getDefault(),
): Map<Pair<Double, Double>, String> {
    if (resolver == null) return emptyMap()
    val names = ConcurrentHashMap<Pair<Double, Double>, String>()
    val permits = Semaphore(4)
    // On timeout, names resolved so far are still returned.
    withTimeoutOrNull(1500) {
        coroutineScope {
            coordinates.distinct().map { coordinate ->
                launch {
                    // Acquired before the try, so a coroutine cancelled while waiting never
                    // releases a permit it did not take.
                    permits.acquire()
                    try {
                        val name = resolver.lookup(coordinate.first, coordinate.second, locale)
                            ?: resolver.resolve(coordinate.first, coordinate.second, locale)
                        // A name that arrives after the 1500 ms timeout is not stored.
                        ensureActive()
                        if (name != null) {
                            names[coordinate] = name
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so the timeout can stop the remaining lookups instead of this
                        // being swallowed as a failed lookup.
                        throw e
                    } catch (e: Exception) {
                        // A failed lookup leaves the coordinate without a name.
                    } finally {
                        permits.release()
                    }
                }
            }.joinAll()
        }
    }
    return names.toMap()
}
