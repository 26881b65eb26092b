/*
 * Tests the app's photo import service under Robolectric with native graphics. A solid-colour JPEG
 * is written to the cache and tagged with an EXIF date, UTC offset and GPS position. It is stored,
 * and the test checks the stored copy, MIME type, pixel hash, EXIF readings and a size-limited
 * decode. A patterned byte file then goes through the video save and hash calls. The test ends by
 * deleting what it stored, so each delete depends on the identifiers returned by the saves earlier
 * in the same test.
 */
package com.draritro.birdy.service.photo

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.backend.photo
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Media kept in app storage by BirdyApp's PhotoImportService. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoImportServiceTest {

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()
    private val service = app.photoImportService

    /**
     * Compresses the bitmap from photo(color) at JPEG quality 90 into a cache file with the given
     * name and returns its file URI; the hash assertions below compare files made with the same
     * colour and with a different one.
     */
    private fun jpeg(name: String, color: Int): Uri = Uri.fromFile(
        File(app.cacheDir, name).apply { outputStream().use { photo(color).compress(Bitmap.CompressFormat.JPEG, 90, it) } },
    )

    @Test
    fun photosAndVideosAreStoredWithTheirHashAndExifThenDeleted() {
        val taken = jpeg("taken.jpg", Color.BLUE)
        // The tags are written into the cache file itself, so the byte-for-byte comparison below
        // only passes if storing keeps the EXIF block unchanged.
        ExifInterface(taken.path!!).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2025:05:04 07:30:00")
            setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, "+08:00")
            setLatLong(31.2, 121.5)
            saveAttributes()
        }

        val stored = service.saveOriginalPhoto(taken)

        // The service stores under BirdPhotos/<identifier>.media in filesDir; the detail tests'
        // mediaFile uses the same path.
        val saved = File(app.filesDir, "BirdPhotos/${stored.identifier}.media")
        assertArrayEquals(File(taken.path!!).readBytes(), saved.readBytes())
        assertEquals("image/jpeg", stored.mimeType)
        // The hash is of the pixels: the same picture without its EXIF matches, another does not.
        assertEquals(stored.contentHash, service.saveOriginalPhoto(jpeg("same.jpg", Color.BLUE)).contentHash)
        assertNotEquals(stored.contentHash, service.saveOriginalPhoto(jpeg("other.jpg", Color.RED)).contentHash)
        // 07:30 local at +08:00 is 23:30 UTC on the previous day, so this only matches if the
        // offset tag is applied.
        assertEquals(Instant.parse("2025-05-03T23:30:00Z").toEpochMilli(), service.extractExifDate(taken))
        val (latitude, longitude) = service.extractExifLocation(taken)!!
        assertEquals(31.2, latitude, 1e-4)
        assertEquals(121.5, longitude, 1e-4)
        // Asking for 16 gives a bitmap exactly 16 pixels wide for this image.
        assertEquals(16, service.loadBitmapFromUri(taken, 16)!!.width)

        // 3000 bytes of a repeating 256-value pattern (toByte wraps); the file is not a real MP4,
        // so saving and hashing work on the raw bytes.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val video = service.saveVideoLocally(Uri.fromFile(clip), "video/mp4")
        assertArrayEquals(clip.readBytes(), File(app.filesDir, "BirdVideos/$video").readBytes())
        // Lowercase hex SHA-256 of the whole file, two digits per byte; videoContentHash must
        // return this format.
        val digest = MessageDigest.getInstance("SHA-256").digest(clip.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(digest, service.videoContentHash(Uri.fromFile(clip)))

        // Each delete uses the identifier or name returned by the matching save call.
        service.deleteLocalImage(stored.identifier)
        assertFalse(saved.exists())
        service.deleteLocalVideo(video)
        assertFalse(File(app.filesDir, "BirdVideos/$video").exists())
        // After this the BirdPhotos folder itself is gone, not just emptied.
        service.deleteAllLocalMedia()
        assertFalse(File(app.filesDir, "BirdPhotos").exists())
    }
}
