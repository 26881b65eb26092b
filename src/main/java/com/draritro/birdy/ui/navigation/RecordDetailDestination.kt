/*
 * Builds the record detail screen from its back stack entry, taking record ids from the arguments
 * and an update counter from saved state, then shows RecordDetailContent in the bottom bar layout.
 */
package com.draritro.birdy.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry

@Composable
internal fun DiaryRecordDetailDestination(
    bottomBarPadding: PaddingValues,
    navigationActions: BirdyNavigationActions,
    entry: NavBackStackEntry,
) {
    val args = entry.arguments
    val idsString = args?.getString("recordIds") ?: ""
    // Pieces that are not numbers are dropped, so "3,x,7" gives [3, 7], and a missing argument
    // splits to [""] and gives an empty list.
    val ids = idsString.split(",").mapNotNull { it.toLongOrNull() }
    
    val savedStateHandle = entry.savedStateHandle
    // The counter reads 0 until something writes this key into the entry's saved state.
    val updates = savedStateHandle.getStateFlow("record_updated_count", 0).collectAsStateWithLifecycle()
    
    BottomBarDestination(bottomBarPadding = bottomBarPadding) {
        RecordDetailContent(ids, navigationActions, entry, updates)
    }
}
