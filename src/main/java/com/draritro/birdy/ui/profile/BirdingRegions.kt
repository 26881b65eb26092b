/*
 * Reads the bundled area-code JSON array and turns each of its objects into a BirdingRegion for
 * the region picker.
 */
package com.draritro.birdy.ui.profile

import android.content.Context
import com.draritro.birdy.R
import com.draritro.birdy.service.BirdingRegion
import org.json.JSONArray

/** The regions offered in the birding-region picker, read from the raw area-code list. */
internal fun loadBirdingRegions(context: Context): List<BirdingRegion> {
    // The whole raw resource is read as text, and use closes the reader even if reading throws.
    val json = context.resources.openRawResource(R.raw.dongniao_area_codes).bufferedReader().use { it.readText() }
    val array = JSONArray(json)
    // The list keeps the array's order; an entry without areaName, chineseName or areaCode makes
    // getString throw, which ends the whole load.
    return List(array.length()) { index ->
        val item = array.getJSONObject(index)
        // optString gives an empty string when subAreaName is missing, so later labels can fall
        // back to areaName.
        BirdingRegion(
            areaName = item.getString("areaName"),
            subAreaName = item.optString("subAreaName"),
            chineseName = item.getString("chineseName"),
            areaCode = item.getString("areaCode"),
        )
    }
}
