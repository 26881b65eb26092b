/*
 * Emits an update notice for the installed version name, a 6 dp gap and a chevron, leaving
 * placement to the caller's layout.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draritro.birdy.BuildConfig
import com.draritro.birdy.service.update.AppUpdateState

@Composable
internal fun AppUpdateRow(
    updateState: State<AppUpdateState>,
) {
    // Reading updateState.value here redraws the notice whenever the update state changes.
    AppUpdateNotice(
        updateState.value.hasVersionNotice,
        BuildConfig.VERSION_NAME,
    )
    Spacer(Modifier.width(6.dp))
    ChevronIcon()
}
