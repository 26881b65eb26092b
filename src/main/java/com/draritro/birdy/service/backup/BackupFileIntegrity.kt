package com.draritro.birdy.service.backup

/**
 * One manifest fileIntegrity entry: the archive path with its SHA-256 and byte size.
 */
data class BackupFileIntegrity(
    val path: String,
    val sha256: String,
    val size: Long,
)
