/*
 * Loads a bundled JSON list of bird guide entries from a raw resource on first use and indexes it
 * by lowercase Latin name and by exact Chinese name. lookup checks the Latin index first, then the
 * Chinese one. Image paths are built from the Latin name, and hasImage checks for one by opening
 * it in the app's assets.
 */
package com.draritro.birdy.service

import android.content.Context
import com.draritro.birdy.R
import org.json.JSONArray

class BirdGuide(context: Context) {

    private val resources = context.applicationContext.resources

    private data class GuideData(
        val entries: List<BirdGuideEntry>,
        val byLatinName: Map<String, BirdGuideEntry>,
        val byChineseName: Map<String, BirdGuideEntry>,
    )

    /**
     * Parsed on first access through entries or lookup, then reused for the life of this instance.
     */
    private val data by lazy {
        val json = resources.openRawResource(R.raw.china_birds_guide)
            .bufferedReader().use { it.readText() }
        val array = JSONArray(json)
        val entries = (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            // Without a sources object both source fields stay null, and optString's empty results
            // also become null.
            val sources = obj.optJSONObject("sources")
            BirdGuideEntry(
                latinName = obj.getString("latin_name"),
                chineseName = obj.getString("chinese_name"),
                englishName = obj.getString("english_name"),
                summaryZh = obj.optString("summary_zh").takeIf { it.isNotEmpty() },
                summaryEn = obj.optString("summary_en").takeIf { it.isNotEmpty() },
                sourcesZh = sources?.optString("zh")?.takeIf { it.isNotEmpty() },
                sourcesEn = sources?.optString("en")?.takeIf { it.isNotEmpty() },
            )
        }
        // The first entry wins when names repeat.
        val byLatinName = LinkedHashMap<String, BirdGuideEntry>()
        val byChineseName = LinkedHashMap<String, BirdGuideEntry>()
        for (entry in entries) {
            // Latin keys are lowercased here and in lookup, so Latin matching ignores case.
            byLatinName.putIfAbsent(entry.latinName.lowercase(), entry)
            byChineseName.putIfAbsent(entry.chineseName, entry)
        }
        GuideData(
            entries = entries,
            byLatinName = byLatinName,
            byChineseName = byChineseName,
        )
    }

    val entries: List<BirdGuideEntry> get() = data.entries

    fun lookup(latinName: String?, chineseName: String?): BirdGuideEntry? {
        if (latinName != null) {
            // A Latin match wins even if chineseName would match another entry.
            data.byLatinName[latinName.lowercase()]?.let { return it }
        }
        if (chineseName != null) {
            data.byChineseName[chineseName]?.let { return it }
        }
        return null
    }

    /**
     * For example, "Passer montanus" becomes "bird_guide_images/Passer_montanus.jpg".
     */
    fun imageAssetPath(latinName: String): String =
        "bird_guide_images/${latinName.replace(" ", "_")}.jpg"

    fun hasImage(context: Context, latinName: String): Boolean {
        return try {
            // Any exception from opening, such as a missing file, yields false.
            context.assets.open(imageAssetPath(latinName)).close()
            true
        } catch (e: Exception) {
            false
        }
    }
}
