/*
 * Draws the day-detail top app bar: a title, a round back button and an overflow menu for the
 * current day. The caller owns the MutableState flags. This composable only sets them, leaving the
 * location sheet and the delete-day dialog to whatever reads showLocationSheet and
 * showDeleteDayDialog. Because state and deleteState are read through State, the actions slot
 * recomposes when the load or delete status changes.
 */
package com.draritro.birdy.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.ui.common.PageLoadState
import com.draritro.birdy.ui.common.RecordMoreButton
import com.draritro.birdy.ui.theme.BirdyColors

/**
 * showDayMenu is both set and cleared here, while showLocationSheet and showDeleteDayDialog are
 * only ever set to true, so the caller must reset them when its sheet or dialog closes.
 */
@Composable
internal fun TopBarContent(
    onNavigateUp: () -> Unit,
    state: State<DayDetailState>,
    deleteState: State<DayDeleteState>,
    showDayMenu: MutableState<Boolean>,
    showLocationSheet: MutableState<Boolean>,
    showDeleteDayDialog: MutableState<Boolean>,
) {
        // The transparent container colour lets whatever the screen draws behind the bar show
        // through, with only the back button's surface visible.
        CenterAlignedTopAppBar(
            title = { Text(stringResource(R.string.nav_todays_birds)) },
            navigationIcon = {
                Surface(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(46.dp),
                    shape = CircleShape,
                    color = BirdyColors.cardBackground,
                    tonalElevation = 0.dp,
                    shadowElevation = 8.dp,
                ) {
                    // The Surface supplies the circular shape and the shadow, and this IconButton
                    // inside it takes the tap and forwards it to onNavigateUp.
                    IconButton(onClick = onNavigateUp) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.common_back),
                            modifier = Modifier.size(24.dp),
                        )
                    }
                }
            },
            actions = {
                // The day menu is only offered once the day is loaded and no delete is running
                if (state.value.loadState == PageLoadState.READY && deleteState.value != DayDeleteState.DELETING) {
                    // The Box gives the DropdownMenu an anchor, so the menu opens at the more
                    // button's position.
                    Box {
                        // Tapping only sets showDayMenu; the menu then stays expanded until it is
                        // dismissed or one of its items is picked.
                        RecordMoreButton(
                            onClick = { showDayMenu.value = true },
                            modifier = Modifier.testTag("day-detail-more"),
                        )
                        DropdownMenu(
                            expanded = showDayMenu.value,
                            onDismissRequest = { showDayMenu.value = false },
                            shape = RoundedCornerShape(18.dp),
                            containerColor = BirdyColors.paper,
                        ) {
                            // The label comes from addLocationText, given whether the day already
                            // has a location. As with the delete item, the menu is closed before
                            // the sheet flag is raised, so the menu does not stay open behind the
                            // sheet.
                            DropdownMenuItem(
                                text = { addLocationText(state.value.hasDayLocation) },
                                onClick = {
                                    showDayMenu.value = false
                                    showLocationSheet.value = true
                                },
                                modifier = Modifier.testTag("day-detail-location"),
                            )
                            // This item deletes nothing itself. It only raises the flag for the
                            // delete-day dialog. Once deleteState becomes DELETING, the whole menu
                            // drops out of the bar.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.day_detail_delete_day)) },
                                onClick = {
                                    showDayMenu.value = false
                                    showDeleteDayDialog.value = true
                                },
                                modifier = Modifier.testTag("day-detail-delete"),
                            )
                        }
                    }
                }
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color.Transparent,
            ),
        )
}
