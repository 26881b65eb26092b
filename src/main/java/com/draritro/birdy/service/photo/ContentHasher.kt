/*
 * Fingerprints an image by hashing its pixels with SHA-256 after scaling it to 64x64 ARGB_8888, so
 * the same picture at different sizes can hash alike.
 */
package com.draritro.birdy.service.photo

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.security.MessageDigest

object ContentHasher {
    fun hash(bitmap: Bitmap): String {
        val scaled = Bitmap.createScaledBitmap(bitmap, 64, 64, true)
        val pixels = scaled.copy(Bitmap.Config.ARGB_8888, false)
        val buffer = ByteBuffer.allocate(pixels.byteCount)
        pixels.copyPixelsToBuffer(buffer)
        val hash = MessageDigest.getInstance("SHA-256").digest(buffer.array())
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return hash.joinToString("") { "%02x".format(it) }
    }
}
