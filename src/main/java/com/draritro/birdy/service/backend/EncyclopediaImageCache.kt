/*
 * Downloads a species' encyclopedia image once into the app's files directory and returns the name
 * it is stored under, or null on any failure. An existing non-empty file is reused without a
 * network call; otherwise the body is written to a temporary file before being moved to the final
 * name.
 */
package com.draritro.birdy.service.backend

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class EncyclopediaImageCache(private val context: Context) {
    suspend fun cache(speciesId: Int, image: EncyclopediaImage?): String? = withContext(Dispatchers.IO) {
        if (image == null) return@withContext null
        val dir = File(context.filesDir, "BirdPhotos").apply { mkdirs() }
        // For species 42 the returned name is encyclopedia_42, while the file on disk is
        // encyclopedia_42.media.
        val storedName = "encyclopedia_$speciesId"
        val output = File(dir, "$storedName.media")
        // Only a non-empty file counts as cached, so a zero-length leftover is downloaded again.
        if (output.exists() && output.length() > 0) return@withContext storedName
        val temporary = File(dir, "$storedName.tmp")
        runCatching {
            val connection = (URL(image.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                readTimeout = 20_000
                setRequestProperty("User-Agent", "Birdy Android")
            }
            try {
                // A non-2xx status throws, and runCatching turns that into a null result.
                if (connection.responseCode !in 200..299) error("image_unavailable")
                connection.inputStream.use { input ->
                    temporary.outputStream().use { stream -> input.copyTo(stream) }
                }
                // Fall back to copying when the rename cannot replace the target.
                if (!temporary.renameTo(output)) {
                    temporary.copyTo(output, overwrite = true)
                    temporary.delete()
                }
                storedName
            } finally {
                // The connection is closed on success and on failure alike.
                connection.disconnect()
            }
        }.getOrNull()
    }
}
