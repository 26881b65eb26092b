package com.draritro.birdy.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.ui.common.PageLoadState
import com.draritro.birdy.ui.common.PageLoadStatus
import com.draritro.birdy.ui.theme.BirdyColors

/**
 * The record detail page shared by species detail and diary records: carousel, thumbnails, the
 * selected record's info, and the actions menu. Both Int counts only trigger reloads.
 */
@Composable
internal fun RecordDetailContent(
    birdId: Long,
    locationUpdateCount: Int,
    onNavigateUp: () -> Unit,
    onOpenFullscreenPhoto: (String, String?) -> Unit,
    onOpenLocationEditor: (Long) -> Unit,
    onOpenRecordEditor: (Long) -> Unit,
    onOpenBirdGuide: (String) -> Unit,
    viewModel: SpeciesDetailViewModel,
    recordUpdateCount: Int,
    allowCollectionActions: Boolean,
) {
    val state = viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val showActions = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val fullscreenCoversSource = remember { mutableStateOf(false) }
    val fullscreenOwner = remember { Any() }
    val overlay = LocalFullscreenPhotoOverlay.current
    overlay?.let { FullscreenOverlayDisposable(it, fullscreenOwner) }
    // Loads on entry and again whenever the location or the record was edited elsewhere.
    LaunchedEffect(birdId, locationUpdateCount, recordUpdateCount) { viewModel.loadBird() }
    val snapshot = state.value
    val selectedRecord = snapshot.selectedRecord
    val bird = selectedRecord?.bird
    val currentPhoto = snapshot.visiblePhotos.getOrNull(snapshot.currentPhotoIndex)
    val videoSession = rememberVideoPlayback(
        currentPhoto?.localVideoFilename?.let { BirdyApp.instance.photoImportService.videoFile(it).absolutePath },
    )
    Scaffold(
        containerColor = BirdyColors.background,
        topBar = {
            RecordDetailTopBar(
                birdId, state, bird, viewModel, allowCollectionActions, showActions,
                showDeleteDialog, locale, context, onNavigateUp, onOpenRecordEditor,
            )
        },
    ) { padding ->
        if (snapshot.loadState != PageLoadState.READY) {
            PageLoadStatus(snapshot.loadState, onRetry = viewModel::loadBird, modifier = Modifier.padding(padding), tagPrefix = "record-detail")
            return@Scaffold
        }
        // The record's own or the day's place name wins over a geocoded one.
        val location = snapshot.currentPhotoLocation
        val locationName = snapshot.locationName
            ?: location.latitude?.let { lat -> location.longitude?.let { lng -> snapshot.locations[lat to lng] } }
            ?: ""
        LazyColumn(Modifier.fillMaxSize().padding(padding).testTag("record-detail-list")) {
            RecordDetailPhotoCarouselItem(
                snapshot.visiblePhotos, videoSession, snapshot.carouselGroups, snapshot.currentPhotoIndex,
                viewModel, fullscreenOwner, overlay, fullscreenCoversSource, onOpenFullscreenPhoto,
            )
            item {
                val bar = ThumbnailBarItem(
                    snapshot.navigationItems,
                    viewModel::visiblePhotoIndex,
                    snapshot.currentPhotoIndex,
                    viewModel::navigateToPhoto,
                    snapshot.expandedGroupIds,
                ) { item -> (item as? NavigationItem.Burst)?.let { viewModel.toggleBurstExpansion(it.group.id) } }
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                    modifier = Modifier.testTag("record-thumbnail-bar"),
                ) {
                    items(snapshot.navigationItems.size) { i -> with(bar) { invoke(i) } }
                }
            }
            if (selectedRecord != null && snapshot.visiblePhotos.isNotEmpty()) {
                ObservationInfoItem(selectedRecord, snapshot.carouselGroups, snapshot.visiblePhotos, locale, locationName, onOpenBirdGuide)
            } else if (bird != null) {
                ObservationInfoFallbackItem(bird, locale, locationName, selectedRecord, onOpenBirdGuide)
            }
            bird?.let {
                item {
                    TextButton(
                        onClick = { onOpenLocationEditor(it.id) },
                        modifier = Modifier.padding(horizontal = 8.dp).testTag("record-edit-location"),
                    ) { Text(stringResource(R.string.record_location)) }
                }
            }
        }
    }
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            confirmButton = { DeleteConfirmButton(viewModel, onNavigateUp, showDeleteDialog)() },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.delete_bird_title)) },
            text = { Text(stringResource(R.string.delete_bird_message)) },
            modifier = Modifier.testTag("record-delete-dialog"),
        )
    }
}
