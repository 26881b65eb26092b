package com.draritro.birdy.service.backup

/**
 * Export progress, reported once before packing and after each media file.
 */
data class DiaryBackupProgress(
    val completedMediaCount: Int,
    val totalMediaCount: Int,
    val recordCount: Int,
)
