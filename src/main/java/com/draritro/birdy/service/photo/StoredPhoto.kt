/*
 * Holds a photo's identifier, MIME type and content hash as an immutable value.
 */
package com.draritro.birdy.service.photo

data class StoredPhoto(
    val identifier: String,
    val mimeType: String,
    val contentHash: String
)
