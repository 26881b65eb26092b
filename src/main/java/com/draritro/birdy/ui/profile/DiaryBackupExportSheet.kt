/*
 * Draws a diary backup export sheet entirely from one DiaryBackupExportUiState value. Each state
 * is mapped to a progress fraction, a status line, a detail line and at most one primary action.
 * The sheet keeps no state of its own: the caller owns the state and only hears about taps through
 * the three callbacks. Ready's button calls onChooseLocation and Failed's calls onRetry, while
 * Saved's done button and the cancel text both call onCancel. BackupActionButton supplies the
 * filled, full-width button used for those actions.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors
import com.draritro.birdy.ui.theme.BirdyType

@Composable
fun DiaryBackupExportSheet(
    state: DiaryBackupExportUiState,
    onChooseLocation: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    // Preparing shows a small fixed sliver so the bar is not blank before packing starts. Ready,
    // Saving and Saved show a full bar, and Failed drops it back to zero.
    val progress = when (state) {
        DiaryBackupExportUiState.Preparing -> 0.04f
        is DiaryBackupExportUiState.Packing -> {
            // Media packing fills the bar between 12% and 88%.
            val total = state.progress.totalMediaCount
            // The zero check sends a backup with no media straight to 0.88 instead of dividing by
            // zero. Multiplying by the float 0.76f first makes the division floating-point, so it
            // does not truncate. For example, 3 of 4 items gives 0.12 + 0.76 × 3 / 4 = 0.69.
            if (total == 0) 0.88f else 0.12f + (0.76f * state.progress.completedMediaCount / total)
        }
        is DiaryBackupExportUiState.Ready,
        is DiaryBackupExportUiState.Saving,
        is DiaryBackupExportUiState.Saved -> 1f
        is DiaryBackupExportUiState.Failed -> 0f
    }
    val status = when (state) {
        DiaryBackupExportUiState.Preparing -> stringResource(R.string.backup_preparing)
        is DiaryBackupExportUiState.Packing -> stringResource(R.string.backup_packing_media)
        is DiaryBackupExportUiState.Ready -> stringResource(R.string.backup_ready)
        is DiaryBackupExportUiState.Saving -> stringResource(R.string.backup_choose_location)
        is DiaryBackupExportUiState.Saved -> stringResource(R.string.backup_saved)
        is DiaryBackupExportUiState.Failed -> stringResource(R.string.backup_export_failed)
    }
    // Ready reads its counts from the packed archive's summary, while Saved reads them from its
    // own summary. Failed shows the message carried by the state rather than a resource string.
    val detail = when (state) {
        DiaryBackupExportUiState.Preparing -> stringResource(R.string.backup_collecting)
        is DiaryBackupExportUiState.Packing -> stringResource(
            R.string.backup_media_progress,
            state.progress.completedMediaCount,
            state.progress.totalMediaCount,
        )
        is DiaryBackupExportUiState.Ready -> stringResource(
            R.string.backup_summary,
            state.archive.summary.recordCount,
            state.archive.summary.mediaCount,
        )
        is DiaryBackupExportUiState.Saving -> stringResource(R.string.backup_select_folder_hint)
        is DiaryBackupExportUiState.Saved -> stringResource(
            R.string.backup_summary,
            state.summary.recordCount,
            state.summary.mediaCount,
        )
        is DiaryBackupExportUiState.Failed -> state.message
    }
    // Only the badge background uses this flag; the glyph colour below repeats the same type
    // check.
    val isFailed = state is DiaryBackupExportUiState.Failed

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 24.dp)
            .padding(bottom = 18.dp)
            .testTag("diary-backup-export-sheet"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The round badge turns to the error tint on failure and shows a check mark only once the
        // state is Saved.
        Surface(
            modifier = Modifier.size(68.dp),
            shape = CircleShape,
            color = if (isFailed) BirdyColors.error.copy(alpha = 0.12f) else BirdyColors.accent.copy(alpha = 0.14f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = if (state is DiaryBackupExportUiState.Saved) "\u2713" else "\u25A3",
                    color = if (state is DiaryBackupExportUiState.Failed) BirdyColors.error else BirdyColors.accent,
                    style = BirdyType.titleFont,
                )
            }
        }
        Text(stringResource(R.string.backup_export_title), color = BirdyColors.primaryText, style = BirdyType.titleFont)
        Text(status, color = BirdyColors.primaryText, style = BirdyType.bodyFont)
        Text(
            text = detail,
            color = BirdyColors.secondaryText,
            textAlign = TextAlign.Center,
            style = BirdyType.captionFont,
        )
        // The fraction is passed as a lambda, which is the form this Material3 overload takes.
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth().testTag("diary-backup-export-progress"),
            color = BirdyColors.accent,
            trackColor = BirdyColors.accent.copy(alpha = 0.12f),
        )
        Spacer(Modifier.height(4.dp))
        // Preparing, Packing and Saving get no primary button, so in those states the user can
        // only wait or cancel.
        when (state) {
            is DiaryBackupExportUiState.Ready -> {
                BackupActionButton(stringResource(R.string.backup_choose_location), onChooseLocation)
            }
            is DiaryBackupExportUiState.Failed -> {
                BackupActionButton(stringResource(R.string.retry), onRetry)
            }
            is DiaryBackupExportUiState.Saved -> {
                BackupActionButton(stringResource(R.string.done), onCancel)
            }
            else -> Unit
        }
        // The cancel link is hidden while Saving and after Saved. In Saved, the done button
        // already calls onCancel. In Saving, the sheet offers no way out from here.
        if (state !is DiaryBackupExportUiState.Saving && state !is DiaryBackupExportUiState.Saved) {
            Text(
                text = stringResource(R.string.cancel),
                modifier = Modifier.clickable(onClick = onCancel).padding(10.dp),
                color = BirdyColors.secondaryText,
                style = BirdyType.captionFont,
            )
        }
    }
}

@Composable
private fun BackupActionButton(text: String, onClick: () -> Unit) {
    // clickable is applied to the whole full-width surface, so the entire width reacts to taps.
    // The white text relies on the accent fill behind it for contrast.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = BirdyColors.accent,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(vertical = 14.dp),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = BirdyType.bodyFont,
        )
    }
}
