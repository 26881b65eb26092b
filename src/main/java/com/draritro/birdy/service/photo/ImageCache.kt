/*
 * Decodes bird photos into bitmaps whose longest edge is capped at one of four sizes, or left at
 * full size. The photos are stored as files in the app's private storage or as bundled assets.
 * loadBitmap checks a byte-sized in-memory LRU first, then shares one coroutine among concurrent
 * callers for the same key. That coroutine does an asset decode, a disk-cached preview lookup, or
 * a full oriented decode. On a miss, sized previews are decoded with a power-of-two inSampleSize,
 * corrected for EXIF orientation and scaled to the exact edge. They are then written atomically to
 * a hashed disk cache that is trimmed oldest-first past 200 MiB. Aspect ratios are memoized
 * separately from in-memory previews or header-only reads.
 */
package com.draritro.birdy.service.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Debug
import android.os.SystemClock
import android.os.Trace
import android.util.Log
import android.util.LruCache
import androidx.exifinterface.media.ExifInterface
import com.draritro.birdy.service.benchmark.PerformanceTrace
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class ImageCache(private val context: Context) {
    /**
     * The budget is in bytes because sizeOf returns byteCount; a 1200x900 ARGB_8888 bitmap counts
     * as 4,320,000 of the 52,428,800 bytes.
     */
    private val maxMemory = 50 * 1024 * 1024
    private val memoryCache = object : LruCache<String, Bitmap>(maxMemory) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /**
     * SupervisorJob keeps one failed load from cancelling the scope, so other in-flight loads
     * continue.
     */
    private val loadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps a cache key to the Deferred that every caller for that key awaits; an entry exists only
     * while its load runs.
     */
    private val inFlightLoads = ConcurrentHashMap<String, Deferred<Bitmap?>>()
    private val photosDir = File(context.filesDir, "BirdPhotos")
    /** At most two full decodes may allocate at once. */
    private val decodePermits = Semaphore(2)
    /** All writes and trims are serialized; concurrent reads never hold this lock. */
    private val diskLock = Any()
    /**
     * Holds only derived previews under the cache directory; the originals in photosDir are never
     * written or deleted here.
     */
    private val previewsDir = File(context.cacheDir, "birdy-previews-v2")

    /**
     * Keys are per identifier and normalized bucket, e.g. "abc-600", so each identifier has at
     * most five variants (0, 300, 600, 1200, 2400).
     */
    private fun cacheKey(identifier: String, size: Int): String {
        return "$identifier-$size"
    }

    fun getBitmap(identifier: String, maxPixelSize: Int): Bitmap? {
        val size = normalizeSize(maxPixelSize)
        return memoryCache.get(cacheKey(identifier, size))
    }

    /** Returns an already-decoded preview without starting a disk or I/O task. */
    fun getPreview(identifier: String, maxPixelSize: Int): Bitmap? {
        getBitmap(identifier, maxPixelSize)?.let { return it }
        // Falls back to any other bucket already in memory, trying 1200, then 600, 300 and 2400. A
        // caller may therefore get a bitmap larger or smaller than requested.
        return listOf(1200, 600, 300, 2400).firstNotNullOfOrNull { size -> memoryCache.get(cacheKey(identifier, size)) }
    }

    /**
     * Stage 1: synchronous LruCache hit, avoiding decode.
     * Stage 2: coalesce concurrent loads per key with a lazy coroutine.
     */
    suspend fun loadBitmap(identifier: String, maxPixelSize: Int): Bitmap? {
        val size = normalizeSize(maxPixelSize)
        val key = cacheKey(identifier, size)
        // Size 0 means the full original; that request skips this lookup and always goes through
        // the load path, though its result is still cached under the "-0" key.
        if (size > 0) memoryCache.get(key)?.let {
            PerformanceTrace.mark("image.memoryHit.$size")
            return it
        }
        // computeIfAbsent lets concurrent callers share one lazy Deferred. Because it starts only
        // after insertion, the removal in finally cannot run before the entry is in the map. Later
        // callers calling start on an already running Deferred has no effect.
        return inFlightLoads.computeIfAbsent(key) {
            loadScope.async(start = CoroutineStart.LAZY) {
                try {
                    when {
                        // Asset and full-size decodes each hold one of the two decode permits
                        // while decoding; the sized-preview branch calls loadSizedPreview
                        // directly.
                        identifier.startsWith(ASSET_PREFIX) -> decodePermits.withPermit {
                            decodeAsset(identifier.removePrefix(ASSET_PREFIX), size)
                        }
                        size > 0 -> loadSizedPreview(imageFile(identifier), identifier, size)
                        else -> decodePermits.withPermit { decodeOriented(imageFile(identifier)) }
                    }?.also { memoryCache.put(key, it) }
                } finally {
                    // Removing the entry even on failure or cancellation lets a later call start a
                    // fresh load instead of awaiting a finished Deferred.
                    inFlightLoads.remove(key)
                }
            }
        }.also { it.start() }.await()
    }

    suspend fun loadBitmapFromUri(uri: Uri, maxPixelSize: Int): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The stream is reopened for the pixel pass because the bounds pass consumes the first
            // one.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, options)
            }

            // With maxPixelSize 0 or negative, reqPx equals the longest edge, so inSampleSize
            // stays 1 and the image decodes at full resolution. No EXIF rotation is applied on
            // this path.
            val reqPx = if (maxPixelSize > 0) normalizeSize(maxPixelSize) else max(options.outWidth, options.outHeight)
            options.inSampleSize = calculateInSampleSize(options, reqPx, reqPx)
            options.inJustDecodeBounds = false

            context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, options)
            }
        } catch (e: Exception) {
            // Any exception, such as an unreadable URI, gives null rather than propagating.
            null
        }
    }

    fun imageFile(identifier: String): File {
        return File(photosDir, "$identifier.media")
    }

    private val aspectRatios = ConcurrentHashMap<String, Float>()
    private val metadataPermits = Semaphore(4)

    /**
     * Returns a width/height ratio without retaining a full bitmap or its pixels.
     * If a preview already exists, its dimensions come directly from that scaled image.
     * For an unknown file, use an inJustDecodeBounds pass and read only the header dimensions,
     * swapped when the EXIF orientation rotates the image.
     */
    suspend fun loadAspectRatio(identifier: String): Float? {
        aspectRatios[identifier]?.let { return it }
        // Previews are already oriented, so their width and height give the displayed ratio
        // without any file access.
        getPreview(identifier, 1200)?.let { bitmap ->
            val ratio = bitmap.width.toFloat() / bitmap.height
            aspectRatios[identifier] = ratio
            return ratio
        }
        return withContext(Dispatchers.IO) {
            // Up to four header reads run at once. The map is checked again inside the permit
            // because another caller may have stored the ratio while this one waited.
            metadataPermits.withPermit {
                aspectRatios[identifier]?.let { return@withContext it }
                runCatching {
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    val orientation: Int
                    if (identifier.startsWith(ASSET_PREFIX)) {
                        val path = identifier.removePrefix(ASSET_PREFIX)
                        context.assets.open(path).use { BitmapFactory.decodeStream(it, null, options) }
                        orientation = context.assets.open(path).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }
                    } else {
                        val file = imageFile(identifier)
                        // A missing file yields null, which is not memoized, so a later call will
                        // look again.
                        if (!file.exists()) return@runCatching null
                        BitmapFactory.decodeFile(file.absolutePath, options)
                        orientation = ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
                    }
                    if (options.outWidth <= 0 || options.outHeight <= 0) return@runCatching null
                    // Example: a 4000x3000 header with ROTATE_90 gives 3000/4000 = 0.75, the
                    // portrait shape as displayed.
                    val rotated = orientation in setOf(
                        ExifInterface.ORIENTATION_ROTATE_90,
                        ExifInterface.ORIENTATION_ROTATE_270,
                        ExifInterface.ORIENTATION_TRANSPOSE,
                        ExifInterface.ORIENTATION_TRANSVERSE
                    )
                    val ratio = if (rotated) {
                        options.outHeight.toFloat() / options.outWidth
                    } else {
                        options.outWidth.toFloat() / options.outHeight
                    }
                    aspectRatios[identifier] = ratio
                    ratio
                }.getOrNull()
            }
        }
    }

    /** Clears only LruCache hot references; the on-disk preview cache persists. */
    fun clearMemory() {
        memoryCache.evictAll()
    }

    /** Explicitly clears memory and the disk preview cache. */
    fun clearAll() {
        clearMemory()
        aspectRatios.clear()
        // Deletes the files directly inside the previews directory; memoized ratios are dropped
        // too, so they are recomputed.
        previewsDir.listFiles()?.forEach(File::delete)
    }

    private fun decodeSampled(file: File, targetSize: Int): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so
        // inSampleSize can be chosen before the real decode.
        BitmapFactory.decodeFile(file.absolutePath, options)
        options.inSampleSize = calculateInSampleSize(options, targetSize, targetSize)
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, options) ?: return null
        return applyExifOrientation(bitmap, readExifOrientation(file))
            ?.let { fitLongestEdge(it, targetSize) }
    }

    /** Decodes the full original and applies its EXIF orientation. */
    internal fun decodeOriented(file: File): Bitmap? {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        return applyExifOrientation(bitmap, readExifOrientation(file))
    }

    private fun readExifOrientation(file: File): Int {
        return runCatching { ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }
            .getOrDefault(1)
    }

    /**
     * Values 2 to 8 are the EXIF orientations (mirror, rotations and their mirrored combinations);
     * 1 or any unknown value returns the input unchanged.
     */
    private fun applyExifOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            2 -> matrix.setScale(-1f, 1f)
            3 -> matrix.setRotate(180f)
            4 -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            5 -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            6 -> matrix.setRotate(90f)
            7 -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            8 -> matrix.setRotate(-90f)
            else -> return bitmap
        }
        // The source bitmap is recycled once a distinct oriented copy exists, so callers must use
        // only the returned bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            .also { oriented -> if (oriented !== bitmap) bitmap.recycle() }
    }

    /**
     * The asset is opened three times: for bounds, for pixels and for EXIF. A targetSize of 0
     * decodes at full size with no scaling, and any failure yields null.
     */
    internal fun decodeAsset(path: String, targetSize: Int): Bitmap? = runCatching {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.assets.open(path).use { BitmapFactory.decodeStream(it, null, options) }
        options.inSampleSize = if (targetSize > 0) {
            calculateInSampleSize(options, targetSize, targetSize)
        } else {
            1
        }
        options.inJustDecodeBounds = false
        context.assets.open(path).use { BitmapFactory.decodeStream(it, null, options) }
            ?.let { applyExifOrientation(it, context.assets.open(path).use { stream -> ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }) }
            ?.let { fitLongestEdge(it, targetSize) }
    }.getOrNull()

    /** inSampleSize is a power-of-two approximation; the final step lands close to the requested longest edge. */
    private fun fitLongestEdge(bitmap: Bitmap, targetSize: Int): Bitmap {
        // Example: a 3000x2000 bitmap with target 1200 gets scale 0.4 and becomes 1200x800;
        // bitmaps already within the target are returned as they are.
        if (targetSize <= 0 || max(bitmap.width, bitmap.height) <= targetSize) return bitmap
        val scale = targetSize.toFloat() / max(bitmap.width, bitmap.height)
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).roundToInt().coerceAtLeast(1),
            (bitmap.height * scale).roundToInt().coerceAtLeast(1),
            true
        )
        return scaled.also { if (it !== bitmap) bitmap.recycle() }
    }

    internal fun loadSizedPreview(source: File, identifier: String, size: Int): Bitmap? {
        // The signature includes the original's length and modification time, so an edited
        // original hashes to a new name and its old preview is no longer read; the old file stays
        // until trimmed.
        val signature = "$identifier:${source.length()}:${source.lastModified()}:$size"
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) } + ".preview"
        val file = File(previewsDir, hash)
        val cached = if (file.isFile) BitmapFactory.decodeFile(file.absolutePath) else null
        if (cached != null) {
            // Refreshing the timestamp on a hit makes this preview the newest, so the oldest-first
            // trim below removes it last.
            file.setLastModified(System.currentTimeMillis())
            PerformanceTrace.mark("image.diskHit.$size")
            return cached
        }

        val traceName = "image.originalDecode.$size"
        // The traced branch brackets the same decode with wall-clock and thread-CPU timers and
        // logs them in finally, so timings are logged even when decoding throws.
        val decoded = if (!PerformanceTrace.enabled) {
            decodeSampled(source, size)
        } else {
            val startNanos = SystemClock.elapsedRealtimeNanos()
            val startCpuNanos = Debug.threadCpuTimeNanos()
            Trace.beginSection("Birdy.$traceName")
            try {
                decodeSampled(source, size)
            } finally {
                Trace.endSection()
                Log.i(
                    "BirdyPerformance",
                    "$traceName durationMs=${(SystemClock.elapsedRealtimeNanos() - startNanos) / 1e6}" +
                        " cpuMs=${(Debug.threadCpuTimeNanos() - startCpuNanos) / 1e6}" +
                        " tid=${android.os.Process.myTid()} thread=${Thread.currentThread().name}"
                )
            }
        } ?: return null
        // Disk-cache failures are swallowed; the decoded bitmap is returned whether or not the
        // preview was saved.
        runCatching {
            synchronized(diskLock) {
                previewsDir.mkdirs()
                // Writing to a temp file and renaming it means a reader finds either no preview or
                // a complete one, never a half-written file.
                val temporary = File.createTempFile("preview-", ".tmp", previewsDir)
                try {
                    BufferedOutputStream(FileOutputStream(temporary), 8 * 1024).use { output ->
                        val format = if (decoded.hasAlpha()) {
                            Bitmap.CompressFormat.PNG
                        } else {
                            Bitmap.CompressFormat.JPEG
                        }
                        decoded.compress(format, 90, output)
                    }
                    if (!temporary.renameTo(file)) temporary.delete()
                    var total = previewsDir.listFiles()?.sumOf { it.length() } ?: 0L
                    // The total includes the preview just written. Files are deleted from the
                    // oldest lastModified onward until the sum is at or below the limit.
                    if (total > MAX_DISK_BYTES) {
                        // Oldest previews are trimmed first until the cache fits.
                        previewsDir.listFiles()
                            ?.sortedBy { it.lastModified() }
                            ?.forEach { candidate ->
                                if (total > MAX_DISK_BYTES) {
                                    val length = candidate.length()
                                    if (candidate.delete()) total -= length
                                }
                            }
                    }
                } finally {
                    // After a successful rename the temp file no longer exists, so this only
                    // removes leftovers from a failed write or rename.
                    temporary.delete()
                }
            }
        }
        return decoded
    }

    /**
     * Returns the largest power of two that keeps the sampled longest edge at or above the
     * request. Example: 4000 px with a request of 1200 gives 2, since 4000/4 = 1000 < 1200; the
     * 2000 px result is then scaled by fitLongestEdge.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        // Clamping to at least 1 keeps the loop finite, since with a request of 0 the condition
        // would hold for every doubling. An unreadable header with zero dimensions yields 1.
        val req = max(reqWidth, reqHeight).coerceAtLeast(1)
        while (max(height, width) / (inSampleSize * 2) >= req) {
            inSampleSize *= 2
        }
        return inSampleSize
    }

    /**
     * Rounds a request up to the next bucket, e.g. 800 becomes 1200 and 5000 becomes 2400, so
     * nearby sizes share one cached bitmap.
     */
    fun normalizeSize(maxPixelSize: Int): Int {
        return when {
            maxPixelSize <= 0 -> 0
            maxPixelSize <= 300 -> 300
            maxPixelSize <= 600 -> 600
            maxPixelSize <= 1200 -> 1200
            else -> 2400
        }
    }

    private companion object {
        /**
         * Identifiers with this prefix name a path inside the app's assets rather than a file
         * under photosDir.
         */
        const val ASSET_PREFIX = "asset://"
        const val MAX_DISK_BYTES = 200L * 1024 * 1024
    }
}
