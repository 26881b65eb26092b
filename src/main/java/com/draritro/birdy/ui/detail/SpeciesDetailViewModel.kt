/*
 * Backs a detail screen that pages through the photos of a set of observation records. The set is
 * either every record sharing the opening record's species key or, when recordScope is given,
 * every record from the opening record's day. loadBird fetches the records and turns their photo
 * groups into navigation items, single photos or bursts. It flattens those into the visible photo
 * list according to which bursts are expanded, and attaches place names and aspect ratios loaded
 * in parallel. Everything is published as one RecordDetailState snapshot, and the selection is
 * carried across rebuilds by matching photo ids or asset identifiers. Edits and deletes write
 * through the repository and then rebuild the snapshot, and a running delete blocks reloads.
 */
package com.draritro.birdy.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.PhotoGroupWithPhotos
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.model.allPhotos
import com.draritro.birdy.model.displayName
import com.draritro.birdy.model.observationOrder
import com.draritro.birdy.model.speciesIdentityKey
import com.draritro.birdy.service.BirdChecklist
import com.draritro.birdy.service.ChecklistSpecies
import com.draritro.birdy.service.location.LocationResolver
import com.draritro.birdy.service.photo.prepareMediaRatios
import com.draritro.birdy.ui.common.PageLoadState
import com.draritro.birdy.ui.common.selectState
import com.draritro.birdy.ui.home.DayTimelineEntry
import com.draritro.birdy.util.DateFormatters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SpeciesDetailViewModel(
    birdId: Long,
    repository: BirdRepository,
    checklist: BirdChecklist? = null,
    locationResolver: LocationResolver? = null,
    private val recordScope: Set<Long>? = null,
    private val mediaRatioLoader: (suspend (String) -> Float?)? = null
) : ViewModel() {
    private val birdId: Long = birdId
    private val repository: BirdRepository = repository
    private val checklist: BirdChecklist? = checklist
    private val locationResolver: LocationResolver? = locationResolver
    private val _state = MutableStateFlow(RecordDetailState())
    /**
     * Holds the latest load or delete coroutine. Starting a new load cancels the previous one, so
     * an older fetch cannot overwrite a newer snapshot.
     */
    private var loadJob: Job? = null
    /**
     * Refers to the same job as loadJob while a deleteCurrentBird run is active; loadBird checks
     * it before starting.
     */
    private var deleteJob: Job? = null

    /**
     * Start of the day of the first record loaded in scoped mode. It is set once and never reset,
     * so later date edits do not move the day window that recordsInScope reads.
     */
    private var recordScopeAnchorDateMillis: Long? = null

    val state: StateFlow<RecordDetailState> = _state.asStateFlow()

    /**
     * Each of these flows projects one field of state for callers that watch a single value.
     */
    val birdWithPhotos: StateFlow<BirdWithPhotos?> = state.selectState { it.birdWithPhotos }

    val locationName: StateFlow<String?> = state.selectState { it.locationName }

    val currentPhotoLocation: StateFlow<PhotoLocation?> = state.selectState { it.currentPhotoLocation }

    val navigationItems: StateFlow<List<NavigationItem>> = state.selectState { it.navigationItems }

    val visiblePhotos: StateFlow<List<VisiblePhoto>> = state.selectState { it.visiblePhotos }

    val carouselGroups: StateFlow<List<ObservationCarouselGroup>> = state.selectState { it.carouselGroups }

    val currentPhotoIndex: StateFlow<Int> = state.selectState { it.currentPhotoIndex }

    val expandedGroupIds: StateFlow<Set<Long>> = state.selectState { it.expandedGroupIds }

    /**
     * Returns null when nothing is selected, including the -1 index used for a scoped record
     * without photos.
     */
    fun getCurrentAssetIdentifier(): String? {
        val snapshot = _state.value
        return snapshot.visiblePhotos.getOrNull(snapshot.currentPhotoIndex)?.assetIdentifier
    }

    fun getCurrentPhotoId(): Long? {
        val snapshot = _state.value
        return snapshot.visiblePhotos.getOrNull(snapshot.currentPhotoIndex)?.photoId
    }

    fun getCurrentPhotoBirdId(): Long? {
        val snapshot = _state.value
        return snapshot.visiblePhotos.getOrNull(snapshot.currentPhotoIndex)?.birdId
    }

    fun getPhotoCount(): Int = _state.value.visiblePhotos.size

    /**
     * Flattens every navigation item's photos in navigation order, whether or not a burst is
     * expanded, into FullscreenPhoto entries whose ids join the record id and the photo id.
     */
    fun getAllExpandedPhotos(): List<FullscreenPhoto> {
        return _state.value.navigationItems.flatMap { item ->
            item.sortedPhotos.map { photo ->
                FullscreenPhoto(
                    id = "${item.bird.bird.id}-${photo.id}",
                    assetIdentifier = photo.assetIdentifier,
                    mediaType = photo.mediaType,
                    localVideoFilename = photo.localVideoFilename
                )
            }
        }
    }

    /**
     * Maps a visible index to the first fullscreen entry with the same asset identifier, and gives
     * 0 for an unknown index or an unmatched asset. Example: for Single A, a collapsed burst [B,
     * C, D] and Single E, the visible list is [A, B, E], so visible index 2 maps to fullscreen
     * index 4.
     */
    fun fullscreenIndex(visibleIndex: Int): Int {
        val assetIdentifier = _state.value.visiblePhotos.getOrNull(visibleIndex)?.assetIdentifier ?: return 0
        return getAllExpandedPhotos()
            .indexOfFirst { it.assetIdentifier == assetIdentifier }
            .coerceAtLeast(0)
    }

    fun loadBird() {
        // A reload asked for while a delete runs is dropped, so it cannot cancel the delete.
        if (deleteJob?.isActive == true) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Only a page that has never reached READY is cleared. Reloads after edits therefore
            // keep the current page shown, and the selection stays readable for the next steps.
            if (_state.value.loadState != PageLoadState.READY) {
                _state.value = RecordDetailState()
            }
            try {
                // Prefers the record behind the photo currently shown, falling back to the opening
                // birdId when nothing is selected or that record is gone; MISSING is set only if
                // both lookups fail.
                val bird = repository.fetchById(getCurrentPhotoBirdId() ?: birdId) ?: repository.fetchById(birdId) ?: run {
                    _state.value = RecordDetailState(loadState = PageLoadState.MISSING)
                    return@launch
                }
                if (recordScope != null && recordScopeAnchorDateMillis == null) {
                    recordScopeAnchorDateMillis = DateFormatters.startOfDay(bird.bird.photoDate)
                }
                // Uses the anchor day set just above in scoped mode, so the first scoped load
                // already lists the whole day.
                val records = recordsInScope(bird)
                val nextSnapshot = prepareSnapshot(bird, records, _state.value)
                val current = _state.value
                // The selection is restored by visible-photo id; when that id no longer exists,
                // the index chosen by prepareSnapshot is kept.
                val selectedPhotoId = current.visiblePhotos.getOrNull(current.currentPhotoIndex)?.id
                val restoredIndex = nextSnapshot.visiblePhotos.indexOfFirst { it.id == selectedPhotoId }
                _state.value = if (restoredIndex >= 0) {
                    nextSnapshot.copy(currentPhotoIndex = restoredIndex)
                } else {
                    nextSnapshot
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed reload leaves a page that is already shown as it is; only a first load
                // turns into ERROR.
                if (_state.value.loadState != PageLoadState.READY) {
                    _state.value = RecordDetailState(loadState = PageLoadState.ERROR)
                }
            }
        }
    }

    private suspend fun prepareSnapshot(
        bird: BirdWithPhotos,
        records: List<BirdWithPhotos>,
        previous: RecordDetailState
    ): RecordDetailState {
        val items = buildNavigationItems(records)
        // The first snapshot starts with every burst expanded; later snapshots keep whatever the
        // user toggled.
        val expanded = if (previous.loadState == PageLoadState.READY) {
            previous.expandedGroupIds
        } else {
            items.filterIsInstance<NavigationItem.Burst>().map { it.group.id }.toSet()
        }
        val (locations, ratios) = prepareSnapshotParts(items)
        // Media without a known ratio falls back to 4:3
        val photos = buildVisiblePhotos(items, expanded).map { photo ->
            photo.copy(aspectRatio = ratios[photo.assetIdentifier] ?: 4f / 3f)
        }
        val selectedPhotoId = previous.visiblePhotos.getOrNull(previous.currentPhotoIndex)?.id
        // A previously selected id that is still present is kept. Otherwise the first load picks
        // the first photo of the opening record, or 0, and a reload clamps the old index: old
        // index 5 with 3 photos gives 2, and an empty list gives 0. In scoped mode a record
        // without photos gets -1, so nothing is selected.
        val currentPhotoIndex = if (recordScope == null || bird.allPhotos.isNotEmpty()) {
            photos.indexOfFirst { it.id == selectedPhotoId }.takeIf { it >= 0 } ?: if (previous.loadState != PageLoadState.READY) {
                photos.indexOfFirst { it.birdId == birdId }.coerceAtLeast(0)
            } else {
                previous.currentPhotoIndex.coerceIn(0, (photos.size - 1).coerceAtLeast(0))
            }
        } else {
            -1
        }
        return RecordDetailState(
            loadState = PageLoadState.READY,
            birdWithPhotos = bird,
            records = records,
            navigationItems = items,
            visiblePhotos = photos,
            carouselGroups = buildCarouselGroups(records, photos),
            currentPhotoIndex = currentPhotoIndex,
            expandedGroupIds = expanded,
            locations = locations,
            mediaRatios = ratios
        )
    }

    /**
     * Runs place-name lookup and ratio loading concurrently inside coroutineScope, so a failure in
     * either cancels the other and reaches the caller. Photos lacking either coordinate are not
     * looked up, and a null resolver yields an empty map.
     */
    private suspend fun prepareSnapshotParts(
        groups: List<NavigationItem>
    ): Pair<Map<Pair<Double, Double>, String>, Map<String, Float>> = coroutineScope {
        val mediaPhotos = groups.flatMap { it.sortedPhotos }
        val locationDeferred = async {
            locationResolver?.reverseGeocodeAll(
                mediaPhotos.mapNotNull { photo ->
                    val latitude = photo.latitude ?: return@mapNotNull null
                    val longitude = photo.longitude ?: return@mapNotNull null
                    latitude to longitude
                }
            ).orEmpty()
        }
        val ratiosDeferred = async {
            prepareMediaRatios(mediaPhotos.map { it.assetIdentifier }, mediaRatioLoader)
        }
        locationDeferred.await() to ratiosDeferred.await()
    }

    /**
     * Records keep the order they are given in, so navigation order is record order, then group
     * order, then photo order.
     */
    private fun buildNavigationItems(speciesBirds: List<BirdWithPhotos>): List<NavigationItem> {
        if (speciesBirds.isEmpty()) return emptyList()

        // Empty groups are dropped, so Single always has a photo. Groups are ordered by sortIndex,
        // then group id, and photos inside by sortIndex, then id, so ties get a repeatable order.
        return speciesBirds.flatMap { birdWithPhotos ->
            birdWithPhotos.photoGroups
                .filter { it.photos.isNotEmpty() }
                .sortedWith(
                    compareBy<PhotoGroupWithPhotos> { it.photoGroup.sortIndex }
                        .thenBy { it.photoGroup.id }
                )
                .map { group ->
                    val photos = group.photos.sortedWith(
                        compareBy<BirdPhoto> { it.sortIndex }.thenBy { it.id }
                    )
                    // A group with a single photo is shown on its own, larger groups as a burst
                    if (photos.size <= 1) {
                        NavigationItem.Single(photos.first(), birdWithPhotos)
                    } else {
                        NavigationItem.Burst(group.photoGroup, photos, birdWithPhotos)
                    }
                }
        }
    }

    /**
     * Ids carry a single- or burst- prefix so the two kinds cannot collide, and each entry keeps
     * its navigation index for visiblePhotoIndex. A collapsed burst shows only its first photo,
     * under the same id that photo has when expanded (for example burst-12-5-40 in both states),
     * so a selection on it survives toggling.
     */
    private fun buildVisiblePhotos(
        items: List<NavigationItem>,
        expanded: Set<Long>
    ): List<VisiblePhoto> = buildList {
        items.forEachIndexed { navigationIndex, item ->
            when (item) {
                is NavigationItem.Single -> add(
                    VisiblePhoto(
                        id = "single-${item.bird.bird.id}-${item.photo.id}",
                        birdId = item.bird.bird.id,
                        photoId = item.photo.id,
                        assetIdentifier = item.photo.assetIdentifier,
                        mediaType = item.photo.mediaType,
                        localVideoFilename = item.photo.localVideoFilename,
                        navigationItemIndex = navigationIndex
                    )
                )
                is NavigationItem.Burst -> if (item.group.id in expanded) {
                    item.photos.forEach { photo ->
                        add(
                            VisiblePhoto(
                                id = "burst-${item.bird.bird.id}-${item.group.id}-${photo.id}",
                                birdId = item.bird.bird.id,
                                photoId = photo.id,
                                assetIdentifier = photo.assetIdentifier,
                                mediaType = photo.mediaType,
                                localVideoFilename = photo.localVideoFilename,
                                navigationItemIndex = navigationIndex
                            )
                        )
                    }
                } else {
                    val photo = item.photos.firstOrNull()
                    add(
                        VisiblePhoto(
                            id = "burst-${item.bird.bird.id}-${item.group.id}-${photo?.id}",
                            birdId = item.bird.bird.id,
                            photoId = photo?.id ?: 0L,
                            assetIdentifier = photo?.assetIdentifier.orEmpty(),
                            mediaType = photo?.mediaType ?: "photo",
                            localVideoFilename = photo?.localVideoFilename,
                            navigationItemIndex = navigationIndex
                        )
                    )
                }
            }
        }
    }

    /**
     * With a scope and an anchor day, the anchor record is ignored and every record dated between
     * the start and end of that day is returned. Otherwise all records are filtered down to the
     * anchor's species key. Both results are sorted by observationOrder.
     */
    private suspend fun recordsInScope(anchor: BirdWithPhotos): List<BirdWithPhotos> {
        val day = recordScopeAnchorDateMillis
        return if (recordScope != null && day != null) {
            repository.fetchByDate(day, DateFormatters.endOfDay(day)).sortedWith(observationOrder)
        } else {
            repository.fetchAll()
                .filter { it.bird.speciesIdentityKey == anchor.bird.speciesIdentityKey }
                .sortedWith(observationOrder)
        }
    }

    /**
     * Scoped mode groups records by DayTimelineEntry.cluster, otherwise by start of day. Each
     * group becomes the visible indices whose photo belongs to one of its records, and groups
     * without a visible photo are dropped. Example: visible birdIds [1, 1, 2] and group {2} give
     * indices [2]. These indices point into the visible list, so the groups must be rebuilt
     * whenever that list changes.
     */
    private fun buildCarouselGroups(
        records: List<BirdWithPhotos>,
        photos: List<VisiblePhoto>
    ): List<ObservationCarouselGroup> {
        val grouped = if (recordScope != null) {
            DayTimelineEntry.cluster(records).map { entry ->
                "observation-${entry.representative.bird.id}" to entry.records.map { it.bird.id }.toSet()
            }
        } else {
            records.groupBy { DateFormatters.startOfDay(it.bird.photoDate) }
                .map { (day, dayRecords) -> "day-$day" to dayRecords.map { it.bird.id }.toSet() }
        }
        return grouped.mapNotNull { (id, recordIds) ->
            val indices = photos.indices.filter { index -> photos[index].birdId in recordIds }
            indices.takeIf { it.isNotEmpty() }?.let { ObservationCarouselGroup(id, it) }
        }
    }

    /**
     * Rebuilds only the visible list and the carousel groups from the current snapshot, reusing
     * the stored ratios, so no repository or loader call is made.
     */
    fun toggleBurstExpansion(groupId: Long) {
        val snapshot = _state.value
        val expanded = snapshot.expandedGroupIds.toMutableSet()
        // remove returns false when the id was absent, so the same call collapses an expanded
        // burst and expands a collapsed one.
        if (!expanded.remove(groupId)) {
            expanded.add(groupId)
        }
        val photos = buildVisiblePhotos(snapshot.navigationItems, expanded).map { photo ->
            photo.copy(aspectRatio = snapshot.mediaRatios[photo.assetIdentifier] ?: 4f / 3f)
        }
        // Read before _state is replaced, so this is the selection before the toggle. If a burst
        // is collapsed while one of its later photos is selected, that asset disappears and the
        // clamped old index is used instead.
        val selectedIdentifier = getCurrentAssetIdentifier()
        val restoredIndex = photos.indexOfFirst { it.assetIdentifier == selectedIdentifier }
            .takeIf { it >= 0 } ?: snapshot.currentPhotoIndex.coerceIn(0, (photos.size - 1).coerceAtLeast(0))
        _state.value = snapshot.copy(
            visiblePhotos = photos,
            carouselGroups = buildCarouselGroups(snapshot.records, photos),
            expandedGroupIds = expanded,
            currentPhotoIndex = restoredIndex
        )
    }

    fun isExpanded(groupId: Long): Boolean = groupId in _state.value.expandedGroupIds

    /**
     * Returns the first visible entry of a navigation item, or null when no entry belongs to that
     * index.
     */
    fun visiblePhotoIndex(forNavIndex: Int): Int? =
        _state.value.visiblePhotos.indexOfFirst { it.navigationItemIndex == forNavIndex }.takeIf { it >= 0 }

    fun navigateToPhoto(index: Int) {
        // Out-of-range indices are ignored and leave the selection unchanged.
        if (index in _state.value.visiblePhotos.indices) {
            _state.value = _state.value.copy(currentPhotoIndex = index)
        }
    }

    /**
     * Returns without calling onResult when no photo or record is selected. The cover is keyed by
     * the record's latin name when it is non-blank, otherwise by its display name.
     */
    fun setCurrentPhotoAsCover(onResult: (Boolean) -> Unit) {
        val assetIdentifier = getCurrentAssetIdentifier() ?: return
        val selectedBirdId = getCurrentPhotoBirdId() ?: return
        val species = _state.value.records.firstOrNull { it.bird.id == selectedBirdId } ?: return
        val scientificName = species.bird.latinName?.takeIf { it.isNotBlank() } ?: species.bird.displayName
        viewModelScope.launch {
            onResult(repository.setSpeciesCover(scientificName, assetIdentifier))
        }
    }

    fun updateEditedName(name: String) {
        viewModelScope.launch {
            val currentBirdWithPhotos = _state.value.birdWithPhotos ?: return@launch
            val currentBird = currentBirdWithPhotos.bird ?: return@launch
            val updatedBird = currentBird.copy(editedName = name, isManuallyEdited = true)
            // Each update writes through the repository and then reloads. Because the page is
            // READY, the reload keeps the expansions and restores the selection by id.
            repository.update(updatedBird)
            loadBird()
        }
    }

    /**
     * 同时更新英文名、中文名和学名，并将类型设为鸟类。
     */
    fun updateSpeciesFromChecklist(species: ChecklistSpecies) {
        viewModelScope.launch {
            val currentBirdWithPhotos = _state.value.birdWithPhotos ?: return@launch
            val currentBird = currentBirdWithPhotos.bird ?: return@launch
            val updatedBird = currentBird.copy(
                speciesName = species.englishName,
                chineseName = species.chineseName,
                latinName = species.latinName,
                speciesCategory = SpeciesCategory.BIRD,
                isManuallyEdited = true
            )
            repository.update(updatedBird)
            loadBird()
        }
    }

    fun updatePhotoDate(dateMillis: Long) {
        viewModelScope.launch {
            val currentBirdWithPhotos = _state.value.birdWithPhotos ?: return@launch
            val currentBird = currentBirdWithPhotos.bird ?: return@launch
            // Only the record date changes. In scoped mode the day window stays on the anchor day
            // captured at first load, so a record moved to another day may no longer be among the
            // records.
            val updatedBird = currentBird.copy(photoDate = dateMillis)
            repository.update(updatedBird)
            loadBird()
        }
    }

    fun updateLocation(lat: Double, lng: Double) {
        viewModelScope.launch {
            // Targets the photo currently shown rather than the page record, and fetches its
            // record again so the stored photo is copied from repository data.
            val photoId = getCurrentPhotoId() ?: return@launch
            val birdId = getCurrentPhotoBirdId() ?: return@launch
            val bird = repository.fetchById(birdId) ?: return@launch
            val photo = bird.photoGroups.flatMap { it.photos }.find { it.id == photoId } ?: return@launch
            repository.updatePhoto(photo.copy(latitude = lat, longitude = lng))
            loadBird()
        }
    }

    /**
     * Returns true as soon as the delete is launched and false when no record is loaded. It
     * changes no state and does not block reloads.
     */
    fun deleteBird(): Boolean {
        val currentBirdWithPhotos = _state.value.birdWithPhotos ?: return false
        viewModelScope.launch { deleteBirdWithMedia(currentBirdWithPhotos) }
        return true
    }

    private suspend fun deleteBirdWithMedia(bird: BirdWithPhotos) {
        // Local image files, and video files where present, are removed for every photo before the
        // record itself is deleted.
        val photoService = BirdyApp.instance.photoImportService
        bird.allPhotos.forEach { photo ->
            photoService.deleteLocalImage(photo.assetIdentifier)
            photo.localVideoFilename?.let { photoService.deleteLocalVideo(it) }
        }
        repository.delete(bird.bird)
    }

    fun deleteCurrentBird(onDeleted: (Boolean) -> Unit = {}) {
        val selectedRecord = _state.value.selectedRecord
        // With no selected record, the callback gets false right away and nothing is launched.
        if (selectedRecord == null) {
            onDeleted(false)
            return
        }
        // Cancels any running load and registers the delete as deleteJob, so loadBird calls are
        // ignored until it ends. Failures other than cancellation report false.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                deleteCurrentBirdAndUpdate(selectedRecord, onDeleted)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                onDeleted(false)
            }
        }
        deleteJob = loadJob
    }

    private suspend fun deleteCurrentBirdAndUpdate(
        selected: BirdWithPhotos,
        onDeleted: (Boolean) -> Unit
    ) {
        deleteBirdWithMedia(selected)

        // The scope is computed again from the deleted record; in unscoped mode this lists the
        // remaining records with the same species key.
        val remaining = recordsInScope(selected)
        _state.value = if (remaining.isEmpty()) {
            RecordDetailState(PageLoadState.MISSING)
        } else {
            // The first remaining record becomes the page record, and the previous state is passed
            // so expansions and a clamped selection carry over.
            val next = remaining.first()
            prepareSnapshot(next, remaining, _state.value)
        }
        // onDeleted gets true only when records remain to show.
        onDeleted(remaining.isNotEmpty())
    }

    /**
     * Builds the view model with the app image cache's aspect-ratio loader as mediaRatioLoader.
     * The cast is unchecked because create returns this type whatever modelClass asks for.
     */
    class Factory(
        private val birdId: Long,
        private val repository: BirdRepository,
        private val checklist: BirdChecklist? = null,
        private val locationResolver: LocationResolver? = null,
        private val recordScope: Set<Long>? = null
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SpeciesDetailViewModel(
                birdId,
                repository,
                checklist,
                locationResolver,
                recordScope,
                BirdyApp.instance.imageCache::loadAspectRatio
            ) as T
    }
}
