/*
 * A download phase with received and total byte counts, which starts idle at zero.
 */
package com.draritro.birdy.service.update

data class UpdateDownload(
    val phase: DownloadPhase = DownloadPhase.IDLE,
    val bytes: Long = 0,
    val total: Long = 0,
)
