/*
 * Groups a package's URL, size in bytes, two hash strings and application id.
 */
package com.draritro.birdy.service.update

data class UpdatePackage(
    val url: String,
    val sizeBytes: Long,
    val sha256: String,
    val certificateSha256: String,
    val applicationId: String,
)
