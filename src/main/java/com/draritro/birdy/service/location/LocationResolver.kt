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
}
