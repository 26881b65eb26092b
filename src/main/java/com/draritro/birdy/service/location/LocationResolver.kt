package com.draritro.birdy.service.location

import java.util.Locale

interface LocationResolver {

    /**
     * Without an explicit locale, the device default is read at each call.
     */
    fun lookup(lat: Double, lng: Double, locale: Locale = Locale.getDefault()): String?

    suspend fun resolve(lat: Double, lng: Double, locale: Locale = Locale.getDefault()): String?

    /**
     * Region code for (lat, lng). The default implementation returns null.
     */
    suspend fun resolveRegionCode(lat: Double, lng: Double): String? = null

    /**
     * Names for many points at once through resolve; points without a name are left out.
     */
    suspend fun reverseGeocodeAll(points: List<Pair<Double, Double>>): Map<Pair<Double, Double>, String> =
        points.distinct().mapNotNull { (lat, lng) -> resolve(lat, lng)?.let { (lat to lng) to it } }.toMap()
}
