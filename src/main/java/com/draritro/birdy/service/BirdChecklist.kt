/*
 * Loads a bird species checklist once, from a precompiled compact index or by parsing JSON, and
 * answers exact name lookups and ranked searches over it. The lazily built coreData holds the
 * species list plus maps keyed by Chinese, English and Latin names. A second lazy value,
 * searchIndex, builds on coreData by adding pinyin spellings, which come from a cache keyed by
 * checklist version or are computed and then saved. search tries direct name matches first and
 * only falls back to the pinyin index when these find nothing or custom names are given. The
 * exactMatch methods read only the maps and never trigger pinyin work.
 */
package com.draritro.birdy.service

import android.content.Context
import android.os.Debug
import android.os.Process
import android.os.SystemClock
import android.os.Trace
import android.util.Log
import com.draritro.birdy.R
import com.draritro.birdy.service.benchmark.PerformanceTrace
import com.draritro.birdy.util.PinyinHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * With no compactLoader, or when it returns null, data comes from JSON. With no searchIndexCache,
 * pinyin is computed for every instance and never saved.
 */
class BirdChecklist(
    private val jsonLoader: () -> String,
    private val searchIndexCache: ChecklistSearchIndexCache?,
    private val compactLoader: (() -> CompactChecklist?)? = null,
) : SpeciesLookup {
    /**
     * Builds an instance with no cache and no compact loader, so every load parses JSON and pinyin
     * is recomputed.
     */
    constructor(jsonLoader: () -> String) : this(jsonLoader, null)

    /**
     * Reads the compact index from the raw resource bird_checklist_index, with the raw JSON
     * resource as fallback and a file-backed pinyin cache.
     */
    constructor(context: Context) : this(
        jsonLoader = resourceJsonLoader(context.applicationContext),
        searchIndexCache = FileChecklistSearchIndexCache(context.applicationContext),
        compactLoader = {
            CompactChecklist.read(
                context.applicationContext.resources.openRawResource(R.raw.bird_checklist_index),
            )
        },
    )

    private companion object {
        // Lowercases and drops every character that is not a letter or digit, so "Great Tit" and
        // "great-tit" both become "greattit". The English and Latin map keys use this form, so
        // lookups must normalize too.
        fun normalizedLookupName(value: String): String =
            value.lowercase().filter { it.isLetterOrDigit() }

        // Returns a lambda, so the resource is opened only when invoked; use closes the reader
        // even if reading throws.
        fun resourceJsonLoader(applicationContext: Context): () -> String {
            return {
                applicationContext.resources.openRawResource(R.raw.dongniao_birds)
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
            }
        }
    }

    /**
     * associateBy keeps the last species for a duplicate key, so two species sharing a name
     * resolve to the later one.
     */
    private data class ChecklistData(
        val version: String,
        val species: List<ChecklistSpecies>,
        val byChineseName: Map<String, ChecklistSpecies>,
        val byEnglishName: Map<String, ChecklistSpecies>,
        val byLatinName: Map<String, ChecklistSpecies>,
    )

    /**
     * Computed once under a lock. If the initializer throws, Kotlin's lazy stays uninitialized and
     * retries on the next access. PerformanceTrace.enabled selects the traced copy of the same
     * load below.
     */
    private val coreData: ChecklistData by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        if (!PerformanceTrace.enabled) {
            val compact = compactLoader?.invoke()
            if (compact != null) {
                // The compact form supplies ready-made English and Latin maps, so only the Chinese
                // map is built here.
                return@lazy makeData(
                    version = compact.version,
                    parsed = compact.species,
                    englishIndex = compact.byEnglishName,
                    latinIndex = compact.byLatinName,
                )
            }
            val json = jsonLoader()
            val version: String
            val speciesArray: JSONArray
            // Either an envelope object with a version, or a bare legacy array
            if (json.trimStart().startsWith("{")) {
                val envelope = JSONObject(json)
                // Files without a version all share "unknown", so the pinyin cache cannot tell
                // them apart.
                version = envelope.optString("version", "unknown")
                speciesArray = envelope.getJSONArray("species")
            } else {
                // Deriving the version from the text's hash means edited content usually gets a
                // new version, which makes the pinyin cache miss and rebuild.
                version = "legacy-${json.hashCode()}"
                speciesArray = JSONArray(json)
            }
            val parsed = mutableListOf<ChecklistSpecies>()
            // A missing name, order or family field makes getString throw and aborts the whole
            // load; only id is optional and becomes null.
            for (i in 0 until speciesArray.length()) {
                val obj = speciesArray.getJSONObject(i)
                parsed.add(
                    ChecklistSpecies(
                        chineseName = obj.getString("chinese_name"),
                        englishName = obj.getString("english_name"),
                        latinName = obj.getString("latin_name"),
                        order = obj.getString("order"),
                        orderCn = obj.getString("order_cn"),
                        family = obj.getString("family"),
                        familyCn = obj.getString("family_cn"),
                        speciesId = if (obj.has("id")) obj.getInt("id") else null,
                    ),
                )
            }
            return@lazy makeData(version, parsed)
        }
        // Same load, traced and timed for performance runs
        val startWallNanos = SystemClock.elapsedRealtimeNanos()
        /**
         * Thread CPU time is logged next to wall time, so the gap between them shows time spent
         * waiting rather than working.
         */
        val startCpuNanos = Debug.threadCpuTimeNanos()
        Trace.beginSection("Birdy.checklist.core")
        /**
         * The finally block also runs on the early compact return and on exceptions, so the trace
         * section is always closed and the timing always logged.
         */
        try {
            val compact = compactLoader?.invoke()
            if (compact != null) {
                return@lazy makeData(
                    version = compact.version,
                    parsed = compact.species,
                    englishIndex = compact.byEnglishName,
                    latinIndex = compact.byLatinName,
                )
            }
            val json = jsonLoader()
            val version: String
            val speciesArray: JSONArray
            if (json.trimStart().startsWith("{")) {
                val envelope = JSONObject(json)
                version = envelope.optString("version", "unknown")
                speciesArray = envelope.getJSONArray("species")
            } else {
                version = "legacy-${json.hashCode()}"
                speciesArray = JSONArray(json)
            }
            val parsed = mutableListOf<ChecklistSpecies>()
            for (i in 0 until speciesArray.length()) {
                val obj = speciesArray.getJSONObject(i)
                parsed.add(
                    ChecklistSpecies(
                        chineseName = obj.getString("chinese_name"),
                        englishName = obj.getString("english_name"),
                        latinName = obj.getString("latin_name"),
                        order = obj.getString("order"),
                        orderCn = obj.getString("order_cn"),
                        family = obj.getString("family"),
                        familyCn = obj.getString("family_cn"),
                        speciesId = if (obj.has("id")) obj.getInt("id") else null,
                    ),
                )
            }
            // As the last expression of try, this is the value the lazy block stores.
            makeData(version, parsed)
        } finally {
            Trace.endSection()
            Log.i(
                "BirdyPerformance",
                "checklist.core durationMs=${(SystemClock.elapsedRealtimeNanos() - startWallNanos) / 1e6}" +
                    " cpuMs=${(Debug.threadCpuTimeNanos() - startCpuNanos) / 1e6}" +
                    " tid=${Process.myTid()} thread=${Thread.currentThread().name}",
            )
        }
    }

    /**
     * Built only on first use by the pinyin fallback in search, since converting every Chinese
     * name to pinyin is the costly part.
     */
    private val searchIndex: List<SearchableSpecies> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val data = coreData
        val cached = searchIndexCache?.load(data.version)
        val index = data.species.map { species ->
            val cachedPinyin = cached?.get(species.latinName)
            val pinyinFull = cachedPinyin?.first ?: PinyinHelper.pinyinFull(species.chineseName)
            val pinyinInitials = cachedPinyin?.second ?: PinyinHelper.pinyinInitials(species.chineseName)
            SearchableSpecies(
                species = species,
                pinyinFull = pinyinFull,
                pinyinInitials = pinyinInitials,
            )
        }
        // Rewrites the cache when there was none or the entry count differs. For example, 1400
        // species against a cache of 1390 entries triggers a save.
        if (cached == null || cached.size != data.species.size) {
            searchIndexCache?.save(
                version = data.version,
                values = index.associate { it.species.latinName to (it.pinyinFull to it.pinyinInitials) },
            )
        }
        index
    }

    val species: List<ChecklistSpecies>
        get() = coreData.species

    /** Tiered search: prefix matches (name or pinyin) before contains matches. Max 20 results. */
    fun search(query: String, customNames: Set<String> = emptySet()): List<ChecklistSpecies> {
        // Trimming happens only after this check, so a blank query never reaches either search
        // path.
        if (query.isBlank()) return emptyList()
        val q = query.trim()
        val qLower = q.lowercase()

        // Short-circuit: direct Chinese, English or Latin name matches skip the pinyin index
        if (customNames.isEmpty()) {
            val allSpecies = coreData.species
            // Chinese is compared case-sensitively and English and Latin case-insensitively. Only
            // this direct path matches Latin names.
            val directStarts = allSpecies.filter {
                it.chineseName.startsWith(q) || it.englishName.startsWith(q, true) || it.latinName.startsWith(q, true)
            }
            val directContains = allSpecies.filter {
                // Excludes species already found by prefix, so each species appears once, in its
                // better tier.
                it !in directStarts &&
                (it.chineseName.contains(q) || it.englishName.contains(q, true) || it.latinName.contains(q, true))
            }
            // Any direct hit returns at once without building the pinyin index. A pinyin query
            // that appears in no name falls through to the index below.
            if (directStarts.isNotEmpty() || directContains.isNotEmpty()) {
                return (directStarts + directContains).take(20)
            }
        }

        // Tier 1: prefix match (Chinese, English, pinyin)
        // Tier 2: contains match (Chinese contains, English contains)
        val startsWith = mutableListOf<ChecklistSpecies>()
        val contains = mutableListOf<ChecklistSpecies>()
        val seen = mutableSetOf<String>()

        // Contains matches collected before the loop stops still count. They rank after all prefix
        // matches in the result.
        for (entry in searchIndex) {
            val s = entry.species
            val startsWithMatch = s.chineseName.startsWith(q) ||
                s.englishName.lowercase().startsWith(qLower) ||
                entry.pinyinFull.startsWith(qLower) ||
                entry.pinyinInitials.startsWith(qLower)
            if (startsWithMatch) {
                startsWith.add(s)
                // Records checklist Chinese names so a custom name duplicating a listed species is
                // skipped below.
                seen.add(s.chineseName)
            } else {
                val containsMatch = s.englishName.lowercase().contains(qLower) ||
                    s.chineseName.contains(q)
                if (containsMatch) {
                    contains.add(s)
                    seen.add(s.chineseName)
                }
            }
            // Stops scanning once 20 prefix matches exist, because the result is capped at 20 and
            // prefix matches fill it first.
            if (startsWith.size >= 20) break
        }

        // Custom names: tiered prefix > contains
        if (customNames.isNotEmpty()) {
            val cnStartsWith = mutableListOf<ChecklistSpecies>()
            val cnContains = mutableListOf<ChecklistSpecies>()
            for (name in customNames) {
                if (name in seen) continue
                // Pinyin for custom names is computed on every call, since they are not part of
                // the cached index.
                val namePinyinFull = PinyinHelper.pinyinFull(name)
                val namePinyinInitials = PinyinHelper.pinyinInitials(name)
                val starts = name.startsWith(q) || namePinyinFull.startsWith(qLower) || namePinyinInitials.startsWith(qLower)
                if (starts) {
                    // A custom name is wrapped as a species with empty text fields and a null id.
                    cnStartsWith.add(ChecklistSpecies(name, "", "", "", "", "", "", null))
                } else {
                    if (name.contains(q)) cnContains.add(ChecklistSpecies(name, "", "", "", "", "", "", null))
                }
            }
            startsWith.addAll(cnStartsWith)
            contains.addAll(cnContains)
        }

        // distinctBy keeps the first occurrence, so a prefix match wins over a contains match with
        // the same Chinese name.
        return (startsWith + contains).distinctBy { it.chineseName }.take(20)   // limit to 20 results
    }

    fun exactMatch(name: String): ChecklistSpecies? {
        val data = coreData
        // Tries the Chinese name as given first, then the normalized Latin name, then English. For
        // example, "Parus major" is looked up as "parusmajor".
        return data.byChineseName[name]
            ?: data.byLatinName[normalizedLookupName(name)]
            ?: data.byEnglishName[normalizedLookupName(name)]
    }

    fun exactMatch(chineseName: String?, englishName: String?, latinName: String?): ChecklistSpecies? {
        val data = coreData
        // Uses the same order whatever the argument order: Chinese, Latin, English. Null arguments
        // are skipped, and the first hit returns.
        chineseName?.let { data.byChineseName[it] }?.let { return it }
        latinName?.let { data.byLatinName[normalizedLookupName(it)] }?.let { return it }
        englishName?.let { data.byEnglishName[normalizedLookupName(it)] }?.let { return it }
        return null
    }

    /**
     * True only when a name matches exactly through the three maps; partial or pinyin matches do
     * not count.
     */
    override fun isKnownSpecies(displayName: String): Boolean = exactMatch(displayName) != null

    /**
     * Passing null indexes makes this method build the English and Latin maps itself from
     * normalized names. The Chinese map is always built here.
     */
    private fun makeData(
        version: String,
        parsed: List<ChecklistSpecies>,
        englishIndex: Map<String, ChecklistSpecies>? = null,
        latinIndex: Map<String, ChecklistSpecies>? = null,
    ): ChecklistData = ChecklistData(
        version = version,
        species = parsed,
        byChineseName = parsed.associateBy { it.chineseName },
        byEnglishName = englishIndex ?: parsed.associateBy { normalizedLookupName(it.englishName) },
        byLatinName = latinIndex ?: parsed.associateBy { normalizedLookupName(it.latinName) },
    )
}
