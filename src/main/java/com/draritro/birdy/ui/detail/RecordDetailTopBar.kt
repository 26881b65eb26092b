/*
 * Builds the record detail screen's top bar: a title column with the species title and latin name,
 * a circular up button, and an overflow menu of record actions. The caller owns the menu and
 * delete-dialog visibility as MutableState, so this code opens and closes them only by writing
 * true or false into those holders. Each menu item first sets showActions to false and then hands
 * off, either to a navigation callback or to the view model. The overflow button appears only once
 * the page state reports READY.
 */
package com.draritro.birdy.ui.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.model.Bird
import com.draritro.birdy.ui.common.PageLoadState
import com.draritro.birdy.ui.common.RecordMoreButton
import com.draritro.birdy.ui.theme.BirdyColors
import java.util.Locale

/**
 * birdId serves as a fallback id when bird is still null, and the overflow button's visibility is
 * read from state on each recomposition.
 */
@Composable
internal fun RecordDetailTopBar(
    birdId: Long,
    state: State<RecordDetailState>,
    bird: Bird?,
    viewModel: SpeciesDetailViewModel,
    allowCollectionActions: Boolean,
    showActions: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    locale: Locale,
    context: Context,
    onNavigateUp: () -> Unit,
    onOpenRecordEditor: (Long) -> Unit
) {
    // The bar's container is transparent, so whatever is drawn behind it shows through.
    CenterAlignedTopAppBar(
        title = {
            Column(modifier = Modifier.widthIn(max = 220.dp)) {
                // RecordDetailTitle is called with these arguments and the composable it returns
                // is invoked at once.
                RecordDetailTitle(allowCollectionActions, bird, locale, state)()
                // The latin name sits under the title once loaded.
                Text(
                    text = bird?.latinName.orEmpty(),
                    color = BirdyColors.secondaryText,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        },
        navigationIcon = {
            Surface(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(46.dp),
                shape = CircleShape,
                color = BirdyColors.cardBackground,
                shadowElevation = 8.dp
            ) {
                // The Surface gives the up icon a 46 dp circular card with a shadow.
                NavigateUpIcon(onNavigateUp = onNavigateUp)
            }
        },
        actions = {
            Box(contentAlignment = Alignment.TopStart) {
                // Until loading reaches READY there is no button here, and in this code that
                // button is the only thing that sets showActions to true.
                if (state.value.loadState == PageLoadState.READY) {
                    RecordMoreButton(
                        onClick = { showActions.value = true },
                        modifier = Modifier.testTag("record-detail-actions")
                    )
                }
                // Dismissing the menu, for example by tapping outside it, writes false back into
                // the caller's showActions.
                DropdownMenu(
                    expanded = showActions.value,
                    onDismissRequest = { showActions.value = false },
                    shape = RoundedCornerShape(18.dp),
                    containerColor = BirdyColors.paper
                ) {
                    // The editor gets the loaded bird's id when there is one and birdId otherwise,
                    // so the item still passes an id while bird is null.
                    DropdownMenuItem(
                        text = { Text(text = "Edit record") },
                        onClick = {
                            showActions.value = false
                            onOpenRecordEditor(bird?.id ?: birdId)
                        },
                        modifier = Modifier.testTag("edit-record-button")
                    )
                    // Both checks are made each time the menu content recomposes, so the cover
                    // option appears only when collection actions are allowed and the view model
                    // reports a current asset identifier.
                    if (allowCollectionActions && viewModel.getCurrentAssetIdentifier() != null) {
                        // setCurrentPhotoAsCover reports back through a boolean, and the toast
                        // picks the saved or failed string from it.
                        DropdownMenuItem(
                            text = { Text(text = "Use as species cover") },
                            onClick = {
                                showActions.value = false
                                viewModel.setCurrentPhotoAsCover { saved ->
                                    Toast.makeText(
                                        context,
                                        if (saved) R.string.species_cover_saved else R.string.species_cover_failed,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            },
                            modifier = Modifier.testTag("record-set-cover")
                        )
                    }
                    // This item does not remove anything itself; it closes the menu and raises
                    // showDeleteDialog for the caller to act on.
                    DropdownMenuItem(
                        text = { Text(text = "Remove from journal") },
                        onClick = {
                            showActions.value = false
                            showDeleteDialog.value = true
                        },
                        modifier = Modifier.testTag("record-detail-delete")
                    )
                }
            }
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = Color.Transparent,
            navigationIconContentColor = BirdyColors.primaryText,
            titleContentColor = BirdyColors.primaryText
        )
    )
}
