/*
 * Stores the user avatar as a JPEG in filesDir, plus a thumbnail whose longer side is at most 512
 * px, both at quality 85. Saving writes the full image and then the thumbnail. Loading a thumbnail
 * reads the stored one, or rebuilds it from the full image when it is missing. Decoding first
 * reads only the image bounds, then samples the image down by a power of two, then scales it to
 * the exact bound.
 */
package com.draritro.birdy.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object UserProfileService {
    private const val AVATAR_FILENAME = "user_avatar.jpg"
    private const val AVATAR_THUMBNAIL_FILENAME = "user_avatar_thumb.jpg"
    private const val THUMBNAIL_SIZE_PX = 512
    private const val QUALITY = 85

    private fun avatarFile(context: Context): File = File(context.filesDir, AVATAR_FILENAME)
    private fun avatarThumbnailFile(context: Context): File =
        File(context.filesDir, AVATAR_THUMBNAIL_FILENAME)

    /**
     * Save a bitmap as the avatar. Returns true on success, false on failure.
     */
    fun saveAvatar(context: Context, bitmap: Bitmap): Boolean {
        return try {
            val file = avatarFile(context)
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
            }
            // The thumbnail result is not checked, so saveAvatar returns true even if only the
            // full image was written.
            saveAvatarThumbnail(context, bitmap)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Save an image from a URI.
     * Returns true if the avatar was saved successfully.
     */
    fun saveAvatarFromUri(context: Context, uri: Uri): Boolean {
        return try {
            // A null stream from the resolver gives false.
            val stream = context.contentResolver.openInputStream(uri) ?: return false
            val bitmap = BitmapFactory.decodeStream(stream)
            stream.close()
            // decodeStream returns null for data it cannot decode, which also gives false.
            bitmap?.let { saveAvatar(context, it) } ?: false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Load the avatar bitmap from disk. Returns null if no avatar is saved.
     */
    fun loadAvatar(context: Context): Bitmap? {
        val file = avatarFile(context)
        if (!file.exists()) return null
        // Decodes at full resolution with no sampling.
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    fun loadAvatarThumbnail(context: Context, targetSizePx: Int = THUMBNAIL_SIZE_PX): Bitmap? {
        val thumbnail = avatarThumbnailFile(context)
        if (thumbnail.exists()) {
            // A stored thumbnail is shrunk further for smaller targets but never enlarged.
            return decodeScaledFile(thumbnail, targetSizePx)
        }

        val original = avatarFile(context)
        if (!original.exists()) return null
        // The stored thumbnail is made at its full size, whatever this call's target.
        val bitmap = decodeScaledFile(original, THUMBNAIL_SIZE_PX) ?: return null
        // The rebuilt thumbnail is written to disk, so later calls read the small file instead.
        saveAvatarThumbnail(context, bitmap)
        return scaledToMaxSize(bitmap, targetSizePx)
    }

    /**
     * Remove the avatar file and its thumbnail.
     */
    fun deleteAvatar(context: Context) {
        // Missing files are ignored, because the delete results are not checked.
        avatarFile(context).delete()
        avatarThumbnailFile(context).delete()
    }

    private fun saveAvatarThumbnail(context: Context, bitmap: Bitmap): Boolean {
        return try {
            val thumbnail = scaledToMaxSize(bitmap, THUMBNAIL_SIZE_PX)
            FileOutputStream(avatarThumbnailFile(context)).use { out ->
                thumbnail.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun decodeScaledFile(file: File, targetSizePx: Int): Bitmap? {
        // Keeps the target at least 1 px, so the sampling loop has a positive bound.
        val targetSize = targetSizePx.coerceAtLeast(1)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // An unreadable file leaves no positive size, so the method returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, targetSize)
        }
        val decoded = BitmapFactory.decodeFile(file.absolutePath, options) ?: return null
        return scaledToMaxSize(decoded, targetSize)
    }

    private fun calculateInSampleSize(width: Int, height: Int, targetSize: Int): Int {
        var sampleSize = 1
        // Doubles while both halved sides stay at or above the target, for example 4096x3072 with
        // a target of 512 yields 4, which decodes to 1024x768.
        while ((width / (sampleSize * 2)) >= targetSize && (height / (sampleSize * 2)) >= targetSize) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private fun scaledToMaxSize(source: Bitmap, maxSizePx: Int): Bitmap {
        val targetSize = maxSizePx.coerceAtLeast(1)
        val originalMax = maxOf(source.width, source.height)
        // An image already within the bound is returned as the same object, not as a copy.
        if (originalMax <= targetSize) return source

        // The longer side sets the scale, so 1024x768 with a bound of 512 becomes 512x384.
        val scale = targetSize.toFloat() / originalMax
        val width = (source.width * scale).toInt().coerceAtLeast(1)
        val height = (source.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, width, height, true)
    }
}
