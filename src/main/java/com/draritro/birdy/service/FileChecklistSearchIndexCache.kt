/*
 * Persists a map of string keys to string pairs as versioned JSON in noBackupFilesDir. load
 * returns null when the file is missing, the stored version differs, or any parse step throws, so
 * callers rebuild and save again. save writes a temporary file first and swallows every failure.
 */
package com.draritro.birdy.service

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class FileChecklistSearchIndexCache(context: Context) : ChecklistSearchIndexCache {
    private val file = File(context.noBackupFilesDir, "bird_checklist_search_index.json")

    override fun load(version: String): Map<String, Pair<String, String>>? = runCatching {
        if (!file.exists()) return null
        val root = JSONObject(file.readText())
        // A version mismatch discards the whole file rather than reusing stale entries.
        if (root.optString("version") != version) return null
        val entries = root.getJSONObject("entries")
        buildMap {
            val keys = entries.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = entries.getJSONArray(key)
                // Each pair is stored as a two-element array, for example "key": ["a", "b"] for
                // the pair a to b.
                put(key, value.getString(0) to value.getString(1))
            }
        }
    }.getOrNull()

    override fun save(version: String, values: Map<String, Pair<String, String>>) {
        runCatching {
            val entries = JSONObject()
            values.forEach { (name, value) ->
                entries.put(
                    name,
                    JSONArray()
                        .put(value.first)
                        .put(value.second)
                )
            }
            val payload = JSONObject()
                .put("version", version)
                .put("entries", entries)
            // Writing to a .tmp sibling and renaming keeps a half-written payload from replacing
            // the existing file.
            val temporary = File(file.parentFile, "${file.name}.tmp")
            temporary.writeText(payload.toString())
            // If the rename fails, the payload is written directly to the target and the temporary
            // file is removed.
            if (!temporary.renameTo(file)) {
                file.writeText(payload.toString())
                temporary.delete()
            }
        }
    }
}
