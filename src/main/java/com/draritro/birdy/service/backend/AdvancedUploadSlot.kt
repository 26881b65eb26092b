/*
 * Describes an upload target; isUsable decides whether a caller can still use it.
 */
package com.draritro.birdy.service.backend

import java.time.Instant

internal data class AdvancedUploadSlot(
    val uploadId: String,
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val expiresAt: String,
) {
    /**
     * True only for a non-blank id, method PUT, an https url and an expiry more than five seconds
     * after now; an unparseable expiresAt gives false, as does an expiry of 10:00:04 checked at
     * 10:00:00.
     */
    fun isUsable(now: Instant = Instant.now()): Boolean =
        uploadId.isNotBlank() &&
            method == "PUT" &&
            url.startsWith("https://") &&
            runCatching { Instant.parse(expiresAt).isAfter(now.plusSeconds(5)) }.getOrDefault(false)
}
