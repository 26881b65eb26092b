/*
 * Shows the update button's label, chosen from the active flag and the download phase.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.draritro.birdy.R
import com.draritro.birdy.service.update.AppUpdateState
import com.draritro.birdy.service.update.DownloadPhase

@Composable
internal fun RowScope.AppUpdateButtonLabel(active: Boolean, state: AppUpdateState) {
    Text(
        stringResource(
            when {
                // This is checked first, so an active download shows cancel even when the phase is
                // READY or FAILED.
                active -> R.string.update_cancel_download
                state.download.phase == DownloadPhase.READY -> R.string.update_install
                state.download.phase == DownloadPhase.FAILED -> R.string.update_retry_download
                else -> R.string.update_download
            }
        )
    )
}
