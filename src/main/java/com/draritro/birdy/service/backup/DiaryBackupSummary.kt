/*
 * Holds two counts for a diary backup: records and media items.
 */
package com.draritro.birdy.service.backup

data class DiaryBackupSummary(
    val recordCount: Int,
    val mediaCount: Int,
)
