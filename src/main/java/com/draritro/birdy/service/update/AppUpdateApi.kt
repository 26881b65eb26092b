package com.draritro.birdy.service.update

import java.io.ByteArrayOutputStream
import java.io.InputStream

interface AppUpdateApi {
    suspend fun fetch(locale: String): UpdateResponse
}

internal fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val chunk = ByteArray(8 * 1024)
    while (true) {
        val count = read(chunk)
        if (count < 0) break
        // Checked before writing, so the buffer never exceeds limit; exactly limit bytes is
        // accepted, more throws.
        require(output.size() + count <= limit)
        output.write(chunk, 0, count)
    }
    return output.toByteArray()
}
