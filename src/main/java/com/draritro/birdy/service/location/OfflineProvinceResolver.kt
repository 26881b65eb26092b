package com.draritro.birdy.service.location

import android.content.Context
import java.util.zip.GZIPInputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import org.json.JSONArray

/**
 * Resolves a coordinate to a province code by point-in-polygon against a bundled,
 * gzipped JSON asset. Falls back to "CN" when the coordinate cannot be pinned to a
 * single province away from its boundary.
 */
class OfflineProvinceResolver(private val provinces: List<Province>) {

    data class Point(val x: Double, val y: Double)

    /**
     * One province's boundary. Each polygon is a list of rings: the first is the
     * outer ring, the rest are holes.
     */
    data class Province(val code: String, val polygons: List<List<List<Point>>>)

    /** Province code for (lat, lng), or "CN" when no single province matches clearly. */
    fun resolve(lat: Double, lng: Double): String {
        if (lat.isNaN() || lng.isNaN() || lat.isInfinite() || lng.isInfinite()) return "CN"
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return "CN"
        /**
         * x is longitude and y latitude, matching the [lng, lat] order parse reads from the asset.
         */
        val p = Point(x = lng, y = lat)
        // Provinces with a polygon whose outer ring contains p and none of whose holes do.
        val hits = provinces.filter { prov ->
            prov.polygons.any { poly -> poly.first().let { outer -> inside(p, outer) && poly.drop(1).none { inside(p, it) } } }
        }
        // Fall back to the country code when there is no unique match or p is near the province's boundary.
        hits.singleOrNull()?.let { prov ->
            if (prov.polygons.none { poly -> poly.any { nearBoundary(p, it) } }) return prov.code
        }
        return "CN"
    }

    /** Ray casting point-in-polygon test. */
    private fun inside(p: Point, ring: List<Point>): Boolean {
        var result = false
        // Starting at the last vertex covers the closing edge, so rings need not repeat their
        // first point.
        var prev = ring.last()
        for (cur in ring) {
            val xi = cur.x
            val yi = cur.y
            val xj = prev.x
            val yj = prev.y
            // Only edges crossing p's horizontal line count; this also keeps yj - yi nonzero in
            // the division.
            if ((yi > p.y) != (yj > p.y) &&
                p.x < (xj - xi) * (p.y - yi) / (yj - yi) + xi
            ) {
                // An odd number of crossings to the right of p means inside.
                result = !result
            }
            prev = cur
        }
        return result
    }

    /**
     * Whether p lies within 5 km of any edge of the ring. Degrees are converted to km
     * locally: 111.32 km per degree of latitude, scaled by cos(latitude) for longitude.
     */
    private fun nearBoundary(p: Point, ring: List<Point>): Boolean {
        // Example: at latitude 60, one degree of longitude is 111.32 × 0.5 = 55.66 km.
        val kx = 111.32 * cos(p.y * PI / 180.0)
        val ky = 111.32
        var prev = ring.last()
        for (cur in ring) {
            val ax = (prev.x - p.x) * kx
            val ay = (prev.y - p.y) * ky
            val bx = (cur.x - prev.x) * kx
            val by = (cur.y - prev.y) * ky
            // t is p's projection onto the edge, clamped to its ends; a zero-length edge measures
            // to its vertex.
            val lengthSquared = bx * bx + by * by
            val t = if (lengthSquared == 0.0) 0.0 else (-(ax * bx + ay * by) / lengthSquared).coerceIn(0.0, 1.0)
            if (hypot(ax + t * bx, ay + t * by) < 5.0) return true
            prev = cur
        }
        return false
    }

    companion object {
        fun fromAssets(context: Context): OfflineProvinceResolver {
            // The asset is gzip-compressed JSON, decompressed fully into memory before parsing.
            val json = context.assets.open("province_boundaries.bin").use { raw ->
                GZIPInputStream(raw).bufferedReader().use { it.readText() }
            }
            return parse(json)
        }

        fun parse(json: String): OfflineProvinceResolver {
            // Expects an array of {code, polygons}; polygons nest rings of [x, y] pairs. Malformed
            // input throws JSONException.
            val arr = JSONArray(json)
            val provinces = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val polys = o.getJSONArray("polygons")
                val code = o.getString("code")
                val polygons = (0 until polys.length()).map { pi ->
                    val rings = polys.getJSONArray(pi)
                    (0 until rings.length()).map { ri ->
                        val coords = rings.getJSONArray(ri)
                        (0 until coords.length()).map { ci ->
                            val c = coords.getJSONArray(ci)
                            Point(c.getDouble(0), c.getDouble(1))
                        }
                    }
                }
                Province(code, polygons)
            }
            return OfflineProvinceResolver(provinces)
        }
    }
}
