package com.draritro.birdy.service.backup

enum class DiaryBackupRestorePhase { COPYING, VALIDATING, EXTRACTING, COMMITTING }

/**
 * totalBytes is null while copying a document whose length the provider does not declare.
 */
data class DiaryBackupRestoreProgress(
    val phase: DiaryBackupRestorePhase,
    val completedBytes: Long,
    val totalBytes: Long?,
)
