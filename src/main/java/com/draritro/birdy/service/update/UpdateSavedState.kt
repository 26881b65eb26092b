package com.draritro.birdy.service.update

/** Updater state persisted through [UpdatePersistence]. */
data class UpdateSavedState(
    val installedBuild: Long = 0,
    val response: String? = null,
    val locale: String = "",
    val checkedAt: Long = 0,
    val seen: Set<String> = emptySet(),
    val downloadRelease: String? = null,
    val downloadId: Long = -1,
)
