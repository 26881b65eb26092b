package com.draritro.birdy.ui.import_

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.exifinterface.media.ExifInterface
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.service.backend.signIn
import com.draritro.birdy.util.DateFormatters
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Signs in at the stand-in; a fresh number a run keeps the stand-in's daily count per user low. */
internal fun signIn(app: BirdyApp) = signIn(app, "139080" + (10000..99999).random())

/** A solid-colour JPEG in the cache folder, its EXIF capture time set when given ("yyyy:MM:dd HH:mm:ss"). */
internal fun jpeg(app: BirdyApp, name: String, color: Int, takenAt: String? = null): Uri {
    val file = File(app.cacheDir, "$name.jpg")
    val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    takenAt?.let {
        ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, it) }.saveAttributes()
    }
    return Uri.fromFile(file)
}

internal fun dayOf(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

internal fun recordsOnDayOf(app: BirdyApp, millis: Long): List<BirdWithPhotos> = runBlocking {
    app.birdRepository.fetchByDate(DateFormatters.startOfDay(millis), DateFormatters.endOfDay(millis))
}

/** waitUntil that also runs the main looper, where the view models' coroutines (Dispatchers.Main) go on. */
internal fun ComposeContentTestRule.await(timeoutMillis: Long = 20_000, done: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); done() }
