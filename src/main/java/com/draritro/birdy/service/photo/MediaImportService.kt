/*
 * Declares the media operations the import flow relies on: telling videos apart, hashing, reading
 * EXIF date and location, loading bitmaps and thumbnails, and saving or deleting local copies.
 */
package com.draritro.birdy.service.photo

import android.graphics.Bitmap
import android.net.Uri

interface MediaImportService {
    fun isVideoUri(uri: Uri): Boolean
    fun videoContentHash(uri: Uri): String
    fun extractVideoDuration(uri: Uri): Double?
    fun saveVideoLocally(uri: Uri, mimeType: String? = null): String
    /**
     * Implementations that do not override this reject original-photo import with
     * IllegalStateException.
     */
    fun saveOriginalPhoto(uri: Uri): StoredPhoto {
        throw IllegalStateException("Original photo import is not supported")
    }
    fun deleteLocalVideo(filename: String)
    fun loadBitmapFromUri(uri: Uri, maxSize: Int = 0): Bitmap?
    fun extractExifDate(uri: Uri): Long?
    fun extractExifLocation(uri: Uri): Pair<Double, Double>?
    fun saveImageLocally(bitmap: Bitmap, quality: Int = 85): String
    fun deleteLocalImage(identifier: String)
    fun extractVideoThumbnail(uri: Uri): Bitmap?
}
