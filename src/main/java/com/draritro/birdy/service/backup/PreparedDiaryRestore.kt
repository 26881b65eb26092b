/*
 * Exposes only the summary publicly, while construction, the archive file, the parsed data and the
 * delete flag stay module-internal.
 */
package com.draritro.birdy.service.backup

import java.io.File

class PreparedDiaryRestore internal constructor(
    val summary: DiaryBackupSummary,
    internal val archiveFile: File,
    internal val parsed: ParsedDiaryBackup,
    internal val deleteArchiveWhenFinished: Boolean,
)
