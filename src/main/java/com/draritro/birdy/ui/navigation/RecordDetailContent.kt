package com.draritro.birdy.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.draritro.birdy.ui.detail.DiaryRecordDetailScreen

internal class RecordDetailContent(
    private val ids: List<Long>,
    private val navigationActions: BirdyNavigationActions,
    private val entry: NavBackStackEntry,
    private val updates: State<Int>
) {
    @Composable
    operator fun invoke() {
        // Reading updates.value subscribes this composable. Each change to the counter recomposes
        // it and hands DiaryRecordDetailScreen a new refreshKey.
        val id = updates.value
        DiaryRecordDetailScreen(
            ids = ids,
            refreshKey = id,
            onBack = { navigationActions.navigateUp(entry) },
            onOpenFullscreenPhoto = navigationActions::openFullscreenPhoto,
            onEditRecord = navigationActions::openRecordEditor,
            onViewSpeciesInGuide = navigationActions::openBirdGuide,
        )
    }
}
