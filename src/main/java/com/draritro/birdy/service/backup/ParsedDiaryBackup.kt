/*
 * Bundles the parsed backup: summary counts, restore snapshot, image identifiers, video filenames,
 * and integrity entries keyed by string.
 */
package com.draritro.birdy.service.backup

import com.draritro.birdy.model.DiaryRestoreSnapshot

data class ParsedDiaryBackup(
    val summary: DiaryBackupSummary,
    val snapshot: DiaryRestoreSnapshot,
    val imageIdentifiers: Set<String>,
    val videoFilenames: Set<String>,
    val integrity: Map<String, BackupFileIntegrity>,
)
