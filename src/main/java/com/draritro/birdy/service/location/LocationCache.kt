/*
 * Answers only region-code queries, by loading the bundled province boundaries on first use and
 * resolving on the IO dispatcher; both name lookups always return null.
 */
package com.draritro.birdy.service.location

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class LocationCache(context: Context) : LocationResolver {

    /**
     * Lazy, so the gzipped asset is read and parsed on the first region query, then reused.
     */
    private val regions = lazy { OfflineProvinceResolver.fromAssets(context.applicationContext) }

    override fun lookup(lat: Double, lng: Double, locale: Locale): String? = null

    override suspend fun resolve(lat: Double, lng: Double, locale: Locale): String? = null

    override suspend fun resolveRegionCode(lat: Double, lng: Double): String? =
        withContext(Dispatchers.IO) {
            regions.value.resolve(lat, lng)
        }
}
