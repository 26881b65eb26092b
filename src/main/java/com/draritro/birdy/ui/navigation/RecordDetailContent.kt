package com.draritro.birdy.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.detail.DiaryRecordDetailScreen

@Composable
internal fun RecordDetailContent(
    ids: List<Long>,
    navigationActions: BirdyNavigationActions,
    entry: NavBackStackEntry,
    updates: State<Int>
) {
    // Reading updates.value subscribes this composable. Each change to the counter recomposes
    // it and hands DiaryRecordDetailScreen a new count, which the screen takes as its refresh key.
    DiaryRecordDetailScreen(
        recordIds = ids,
        recordUpdateCount = updates.value,
        onNavigateUp = { navigationActions.navigateUp(entry) },
        onOpenFullscreenPhoto = navigationActions::openFullscreenPhoto,
        onOpenRecordEditor = navigationActions::openRecordEditor,
        onOpenBirdGuide = navigationActions::openBirdGuide,
    )
}
