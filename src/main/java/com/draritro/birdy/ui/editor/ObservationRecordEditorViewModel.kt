/*
 * Edits one stored observation record: load() reads it from the repository, matches its names
 * against the checklist and fills a single StateFlow that the update, media and identify methods
 * then change in place. save() writes the chosen species, note, observed time, photo removals and
 * newly imported photos back to the repository, while cancel() deletes files imported in this
 * session and discards a draft that was never filled in. The private fields didSave, wasDraft and
 * removedExisting carry facts between these calls, so save or deleteRecord must finish before
 * cancel for cancel to keep the record and its new files.
 */
package com.draritro.birdy.ui.editor

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.DRAFT_SPECIES_NAME
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.RecordState
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.model.allPhotos
import com.draritro.birdy.model.displayName
import com.draritro.birdy.model.isComplete
import com.draritro.birdy.model.locationName
import com.draritro.birdy.model.textContents
import com.draritro.birdy.service.BirdChecklist
import com.draritro.birdy.service.ChecklistSpecies
import com.draritro.birdy.service.identification.BirdIdentificationService
import com.draritro.birdy.service.location.LocationResolver
import com.draritro.birdy.service.photo.ImageCache
import com.draritro.birdy.service.photo.MediaImportService
import com.draritro.birdy.service.photo.StoredPhoto
import com.draritro.birdy.ui.common.PageLoadState
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ObservationRecordEditorViewModel(
    private val recordId: Long,
    private val repository: BirdRepository,
    private val checklist: BirdChecklist,
    private val mediaService: MediaImportService,
    private val imageCache: ImageCache,
    private val identificationService: BirdIdentificationService,
    private val locationResolver: LocationResolver? = null,
    private val computationDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {
    private val _state = MutableStateFlow(ObservationRecordEditorState())
    val state: StateFlow<ObservationRecordEditorState> = _state.asStateFlow()

    /**
     * Kept so that a second load() while one is running returns the running job instead of
     * starting another fetch.
     */
    private var loadJob: Job? = null
    private var locationJob: Job? = null
    /**
     * Set only by a successful save or deleteRecord; cancel reads it to decide whether to throw
     * away new files and an empty draft.
     */
    private var didSave = false
    private var wasDraft = false
    /**
     * Photos already stored with the record that the user took off the list; their rows and files
     * are deleted only when saving.
     */
    private val removedExisting = mutableListOf<BirdPhoto>()

    fun load(): Job {
        // The active job is handed back as is, so callers can join the same load.
        loadJob?.takeIf { it.isActive }?.let { return it }
        val job = viewModelScope.launch {
            // An already loaded editor is not reloaded, which keeps the user's unsaved edits.
            if (_state.value.loadState == PageLoadState.READY) return@launch
            // Resets any earlier MISSING or ERROR state before a retry fetches again.
            _state.value = ObservationRecordEditorState()
            try {
                val data = repository.fetchById(recordId)
                if (data == null) {
                    _state.value = ObservationRecordEditorState(PageLoadState.MISSING)
                    return@launch
                }

                // An untouched draft record is discarded again when editing is cancelled.
                wasDraft = data.bird.speciesName == DRAFT_SPECIES_NAME &&
                    data.allPhotos.isEmpty() &&
                    data.textContents.all { it.isBlank() }
                // Checklist matching and building the state run on the computation dispatcher, off
                // the main thread.
                val prepared = withContext(computationDispatcher) {
                    val exactMatch = checklist.exactMatch(
                        data.bird.chineseName,
                        data.bird.speciesName,
                        data.bird.latinName,
                    )
                    // The query is prefilled only for a complete record, so a draft opens with an
                    // empty search. Only the first text entry becomes the note, and each stored
                    // photo is wrapped with existing set, with a null content hash turned into an
                    // empty string.
                    ObservationRecordEditorState(
                        loadState = PageLoadState.READY,
                        query = if (data.bird.isComplete) data.bird.displayName(Locale.getDefault()) else "",
                        note = data.textContents.firstOrNull().orEmpty(),
                        observedAt = data.bird.photoDate,
                        latitude = data.bird.latitude,
                        longitude = data.bird.longitude,
                        selectedSpecies = exactMatch,
                        media = data.allPhotos.map { photo ->
                            EditorMedia(
                                stored = StoredPhoto(
                                    identifier = photo.assetIdentifier,
                                    mimeType = photo.mimeType,
                                    contentHash = photo.contentHash.orEmpty(),
                                ),
                                existing = photo,
                            )
                        },
                    )
                }
                _state.value = prepared.copy(locationName = data.locationName)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job stops it instead of showing the ERROR state.
                throw e
            } catch (e: Exception) {
                _state.value = ObservationRecordEditorState(loadState = PageLoadState.ERROR)
            }
        }
        loadJob = job
        return job
    }

    fun refreshLocation() {
        // Only the newest refresh may write the location.
        locationJob?.cancel()
        locationJob = viewModelScope.launch {
            // Before load reaches READY there is no state to merge into, so nothing happens.
            if (_state.value.loadState != PageLoadState.READY) return@launch
            try {
                val data = repository.fetchById(recordId) ?: return@launch
                // Only the three location fields are replaced; the query, note and media the user
                // edited stay.
                _state.value = _state.value.copy(
                    latitude = data.bird.latitude,
                    longitude = data.bird.longitude,
                    locationName = data.locationName,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed location refresh keeps the current location.
            }
        }
    }

    fun updateQuery(value: String) {
        // Typing drops the chosen species, so save must find an exact checklist match for the
        // text; at most five suggestions are shown.
        _state.value = _state.value.copy(
            query = value,
            selectedSpecies = null,
            suggestions = checklist.search(value).take(5),
            error = null,
        )
    }

    fun selectSpecies(value: ChecklistSpecies) {
        _state.value = _state.value.copy(
            query = if (Locale.getDefault().language == "zh") value.chineseName else value.englishName,
            selectedSpecies = value,
            suggestions = emptyList(),
        )
    }

    /**
     * Returns up to eight matches without touching the editor state.
     */
    fun searchSpecies(query: String): List<ChecklistSpecies> = checklist.search(query).take(8)

    fun updateNote(value: String) { _state.value = _state.value.copy(note = value) }
    fun updateObservedAt(value: Long) { _state.value = _state.value.copy(observedAt = value) }

    fun addMedia(uris: List<Uri>): Job = viewModelScope.launch {
        // Each URI is imported on the IO dispatcher. One whose import throws is skipped, and the
        // others are appended.
        val imported = withContext(Dispatchers.IO) { uris.mapNotNull { runCatching { mediaService.saveOriginalPhoto(it) }.getOrNull() } }
        // New photos go after the ones already listed and carry no existing photo, which marks
        // them for insertion on save.
        _state.value = _state.value.copy(media = _state.value.media + imported.map { EditorMedia(it) })
    }

    fun removeMedia(item: EditorMedia) {
        // A stored photo is remembered for deletion at save; a photo imported in this session is
        // only taken off the list.
        item.existing?.let { removedExisting += it }
        _state.value = _state.value.copy(media = _state.value.media - item)
    }

    fun identify(): Job = viewModelScope.launch {
        // Only the first listed photo is identified; with no photos this does nothing.
        val first = _state.value.media.firstOrNull() ?: return@launch
        _state.value = _state.value.copy(isIdentifying = true, error = null)
        runCatching {
            // A photo that cannot be decoded becomes a failure, and its message ends up in the
            // error field.
            val bitmap = checkNotNull(imageCache.loadBitmap(first.stored.identifier, 1200)) { "Unable to decode photo" }
            identificationService.identify(bitmap)
        }.onSuccess { match ->
            val species = withContext(computationDispatcher) {
                checklist.exactMatch(
                    match.chineseName,
                    match.speciesName,
                    match.latinName,
                )
            }
            // When the result matches the checklist, its localized name is used. Otherwise the raw
            // result names are shown, a zh device preferring the Chinese name when present, and
            // selectedSpecies stays null, so save matches the query text again.
            _state.value = _state.value.copy(
                query = species?.let { if (Locale.getDefault().language == "zh") it.chineseName else it.englishName }
                    ?: if (Locale.getDefault().language == "zh") {
                        match.chineseName ?: match.speciesName
                    } else {
                        match.speciesName
                    },
                selectedSpecies = species,
                suggestions = emptyList(),
                isIdentifying = false,
            )
        }.onFailure { error ->
            _state.value = _state.value.copy(isIdentifying = false, error = error.message)
        }
    }

    /** isSaving is set while saveEdits runs, whatever its outcome. */
    suspend fun save(): Boolean {
        _state.value = _state.value.copy(isSaving = true)
        // The finally block clears isSaving even when saveEdits throws.
        return try { saveEdits() } finally { _state.value = _state.value.copy(isSaving = false) }
    }

    private suspend fun saveEdits(): Boolean {
        val state = _state.value
        // Without a chosen species, the query text itself is tried as an exact checklist match.
        val species = state.selectedSpecies ?: withContext(computationDispatcher) { checklist.exactMatch(state.query) }
        // Text that names no checklist species stops the save with an error instead of storing the
        // record as unidentified.
        if (species == null && state.query.isNotBlank()) {
            _state.value = state.copy(error = "Select a species")
            return false
        }
        // An empty record writes nothing and returns false, so didSave stays false and cancel can
        // still discard a draft.
        if (species == null && state.media.isEmpty() && state.note.isBlank()) return false

        repository.updateObservedAt(recordId, state.observedAt)
        // A record deleted in the meantime ends the save with false.
        val data = repository.fetchById(recordId) ?: return false
        // With a species the record becomes BIRD and COMPLETE; without one it is stored as
        // "Unidentified", UNKNOWN and DRAFT, with its ids and names cleared.
        val bird = data.bird.copy(
            speciesId = species?.speciesId,
            speciesName = species?.englishName ?: "Unidentified",
            chineseName = species?.chineseName,
            latinName = species?.latinName,
            speciesCategory = if (species != null) SpeciesCategory.BIRD else SpeciesCategory.UNKNOWN,
            recordState = if (species != null) RecordState.COMPLETE else RecordState.DRAFT,
        )
        repository.update(bird)
        repository.setRecordText(recordId, state.note)

        // Each removed stored photo loses both its database row and its local file.
        removedExisting.forEach {
            repository.deletePhoto(it)
            mediaService.deleteLocalImage(it.assetIdentifier)
        }
        val newMedia = state.media.filter { it.existing == null }
        // With no new photos no empty group is created.
        if (newMedia.isEmpty()) {
            didSave = true
            return true
        }
        // New photos share one new group placed after the existing ones: with two groups stored,
        // its sortIndex is 2, and its photos are numbered 0, 1 and so on in list order.
        val groupId = repository.insertPhotoGroup(PhotoGroup(birdId = recordId, sortIndex = data.photoGroups.size))
        newMedia.forEachIndexed { index, item ->
            repository.insertBirdPhoto(
                BirdPhoto(
                    photoGroupId = groupId,
                    assetIdentifier = item.stored.identifier,
                    mimeType = item.stored.mimeType,
                    contentHash = item.stored.contentHash,
                    sortIndex = index,
                ),
            )
        }
        didSave = true
        return true
    }

    suspend fun cancel() {
        // Running loads and refreshes are stopped so that they no longer write state after
        // leaving.
        loadJob?.cancel()
        locationJob?.cancel()
        // Deletes local files of photos imported in this session and not saved; once saved, the
        // record holds them.
        if (!didSave) _state.value.media.filter { it.existing == null }.forEach { mediaService.deleteLocalImage(it.stored.identifier) }
        // A record that was an empty draft when opened and was never saved is deleted.
        if (wasDraft && !didSave) {
            repository.fetchById(recordId)?.bird?.let { repository.delete(it) }
        }
    }

    suspend fun deleteRecord(): Boolean {
        // A record that no longer exists returns false and no files are deleted.
        val data = repository.fetchById(recordId) ?: return false
        // Deletes every shown photo file, existing ones included, and those taken off but not yet
        // saved, which the record still holds.
        (_state.value.media.map { it.stored.identifier } + removedExisting.map { it.assetIdentifier })
            .forEach { mediaService.deleteLocalImage(it) }
        repository.delete(data.bird)
        // Marks the session as saved, so a later cancel neither deletes files again nor looks for
        // the draft.
        didSave = true
        return true
    }

    /**
     * Builds the editor from the application's shared services; the cast is unchecked because this
     * type is returned whatever class is requested.
     */
    class Factory(private val recordId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ObservationRecordEditorViewModel(
            recordId = recordId,
            repository = BirdyApp.instance.birdRepository,
            checklist = BirdyApp.instance.birdChecklist,
            mediaService = BirdyApp.instance.photoImportService,
            imageCache = BirdyApp.instance.imageCache,
            identificationService = BirdyApp.instance.identificationService,
            locationResolver = BirdyApp.instance.locationCache,
        ) as T
    }
}
