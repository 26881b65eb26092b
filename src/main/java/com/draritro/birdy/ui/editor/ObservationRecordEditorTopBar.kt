package com.draritro.birdy.ui.editor

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top bar for the record editor. Back and delete only report the tap; the screen decides what
 * follows. Delete is disabled while a save is updating the record.
 */
@Composable
internal fun ObservationTopBar(
    updating: Boolean,
    onBack: () -> Unit,
    onDelete: () -> Unit,
) {
    CenterAlignedTopAppBar(
        title = { Text("观鸟记录") },
        navigationIcon = {
            NavigateUpSurface(onNavigateUp = onBack)
        },
        actions = {
            DeleteActionSlot(enabled = !updating, onDelete = onDelete)
        },
    )
}
