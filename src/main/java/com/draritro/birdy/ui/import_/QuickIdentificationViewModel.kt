/*
 * A single picked photo moves through one state flow: identify records the URI, and
 * launchIdentification sets Identifying, then Result or an error state. The photo's local copy,
 * capture time, coordinates and region are internal mutable fields, read by tryAdvanced and save.
 * save writes a bird, then a photo group, then a photo, and afterwards clears storedPhoto so the
 * record owns the copy. discard deletes the copy only while this class still holds it. The
 * entitlement snapshot drives both advancedUsage and hasActivePlus, and it is refreshed once when
 * the view model is created.
 */
package com.draritro.birdy.ui.import_

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.RecordState
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.service.backend.EntitlementStore
import com.draritro.birdy.service.identification.BirdIdentificationService
import com.draritro.birdy.service.identification.IdentificationRequest
import com.draritro.birdy.service.identification.IdentificationResult
import com.draritro.birdy.service.identification.RecognitionMode
import com.draritro.birdy.service.identification.RecognitionUsage
import com.draritro.birdy.service.identification.SubscriptionPlan
import com.draritro.birdy.service.location.LocationResolver
import com.draritro.birdy.service.photo.ImageCache
import com.draritro.birdy.service.photo.MediaImportService
import com.draritro.birdy.service.photo.StoredPhoto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Identifies one picked photo (identifyUri), keeps its local copy, capture time and place, and
 * saves the outcome to the journal as a record on the photo's day.
 */
class QuickIdentificationViewModel(
    internal val repository: BirdRepository = BirdyApp.instance.birdRepository,
    internal val identificationService: BirdIdentificationService = BirdyApp.instance.identificationService,
    internal val mediaImportService: MediaImportService = BirdyApp.instance.photoImportService,
    internal val imageCache: ImageCache = BirdyApp.instance.imageCache,
    internal val locationResolver: LocationResolver = BirdyApp.instance.locationCache,
    private val entitlementStore: EntitlementStore = BirdyApp.instance.entitlementStore,
) : ViewModel() {
    private val _state = MutableStateFlow<QuickIdentificationState>(QuickIdentificationState.WaitingForPhoto)
    val state: StateFlow<QuickIdentificationState> = _state.asStateFlow()

    /**
     * The mutable flows are internal, and the UI sees only their read-only views.
     */
    internal val _selectedAssetIdentifier = MutableStateFlow<String?>(null)
    val selectedAssetIdentifier: StateFlow<String?> = _selectedAssetIdentifier.asStateFlow()

    internal val _capturedAt = MutableStateFlow<Long?>(null)
    val capturedAt: StateFlow<Long?> = _capturedAt.asStateFlow()

    internal val _locationName = MutableStateFlow<String?>(null)
    val locationName: StateFlow<String?> = _locationName.asStateFlow()

    /**
     * Eager sharing starts at creation, so the value is usable before any collector attaches;
     * DEFAULT_ADVANCED_USAGE stands until the first mapped snapshot arrives.
     */
    val advancedUsage: StateFlow<RecognitionUsage> = UsageMapFlow(entitlementStore.snapshot)
        .stateIn(viewModelScope, SharingStarted.Eagerly, DEFAULT_ADVANCED_USAGE)

    /**
     * A null here means there is no copy to save or delete; both save and discard set it back to
     * null.
     */
    internal var storedPhoto: StoredPhoto? = null
    internal var capturedAtMillis: Long? = null
    internal var latitude: Double? = null
    internal var longitude: Double? = null
    internal var regionCode: String? = null
    internal var lastMode: RecognitionMode = RecognitionMode.STANDARD
    private var lastUri: Uri? = null

    /**
     * The value is recomputed on every read from the current state, the last mode and the plan.
     */
    val shouldShowAdvanced: Boolean
        get() = shouldOfferAdvancedRecognition(_state.value, lastMode, hasActivePlus())

    val isAdvancedResult: Boolean
        get() = _state.value is QuickIdentificationState.Result && lastMode == RecognitionMode.ADVANCED

    init {
        viewModelScope.launch { refreshEntitlements(entitlementStore) }
    }

    /**
     * A missing snapshot or entitlement yields null, which the == true comparison turns into
     * false.
     */
    fun hasActivePlus(): Boolean =
        entitlementStore.snapshot.value?.entitlement?.let { it.isActive && it.plan == SubscriptionPlan.PLUS } == true

    fun identify(uri: Uri) {
        // Storing the URI before launching lets retry repeat the request even after it failed.
        lastUri = uri
        launchIdentification { identifyUri(uri) }
    }

    fun retry() {
        // Before the first identify, retry does nothing.
        lastUri?.let(::identify)
    }

    /** Sends the photo already picked again, in ADVANCED mode. */
    fun tryAdvanced() {
        // Without a stored photo the call returns and the state stays unchanged.
        val photo = storedPhoto ?: return
        launchIdentification {
            // A bitmap that fails to decode makes error() throw IllegalStateException, which
            // launchIdentification turns into an error state.
            val bitmap = imageCache.loadBitmap(photo.identifier, 1200) ?: error("Unable to decode selected photo")
            // The mode changes only after decoding succeeds, so a failed decode leaves the
            // previous mode in place.
            lastMode = RecognitionMode.ADVANCED
            identificationService.identify(bitmap, IdentificationRequest(regionCode, RecognitionMode.ADVANCED))
        }
    }

    /** Leaves the quota message for the last result, or for the no-species card when there is none. */
    fun backFromQuotaLimit() {
        _state.value = lastResult?.let { QuickIdentificationState.Result(it) } ?: QuickIdentificationState.NoSpecies
    }

    /**
     * This is set only on success, so a failed attempt keeps the earlier result for
     * backFromQuotaLimit.
     */
    private var lastResult: IdentificationResult? = null

    private fun launchIdentification(block: suspend () -> IdentificationResult) {
        // Identifying is set synchronously before the launch. Earlier launches are not cancelled,
        // so whichever finishes last sets the state.
        _state.value = QuickIdentificationState.Identifying
        viewModelScope.launch {
            _state.value = try {
                block().also { lastResult = it }.let { QuickIdentificationState.Result(it) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                quickIdentificationStateForError(error)
            }
        }
    }

    /**
     * Saves the photo as one record dated by its capture time: the suggestion as a complete record,
     * any other outcome as an "Unidentified" draft. Returns that time, or null with no photo.
     */
    suspend fun save(): Long? {
        val photo = storedPhoto ?: return null
        // Any state other than Result gives a null result here, so the record is saved as an
        // "Unidentified" draft.
        val result = (_state.value as? QuickIdentificationState.Result)?.result
        // Without a capture time, the current time is used for photoDate and returned, while the
        // photo's capturedAt stays null.
        val observedAt = capturedAtMillis ?: System.currentTimeMillis()
        val birdId = repository.insert(
            Bird(
                speciesName = result?.speciesName ?: "Unidentified",
                chineseName = result?.chineseName,
                latinName = result?.latinName,
                confidence = result?.confidence,
                identificationSource = result?.source,
                speciesCategory = result?.category ?: SpeciesCategory.UNKNOWN,
                createdAt = System.currentTimeMillis(),
                photoDate = observedAt,
                latitude = latitude,
                longitude = longitude,
                recordState = if (result == null) RecordState.DRAFT else RecordState.COMPLETE,
            ),
        )
        // The photo group is tied to the new bird's id, and the photo to the group's id, so these
        // inserts must run in this order.
        val groupId = repository.insertPhotoGroup(PhotoGroup(birdId = birdId, sortIndex = 0))
        repository.insertBirdPhoto(
            BirdPhoto(
                photoGroupId = groupId,
                assetIdentifier = photo.identifier,
                mimeType = photo.mimeType,
                contentHash = photo.contentHash,
                capturedAt = capturedAtMillis,
                latitude = latitude,
                longitude = longitude,
                sortIndex = 0,
            ),
        )
        // The record owns the local copy now, so a later discard must not delete it.
        storedPhoto = null
        return observedAt
    }

    fun discard() {
        // After save, storedPhoto is null, so this deletes nothing. Capture time, coordinates and
        // lastMode are not reset here.
        storedPhoto?.identifier?.let(mediaImportService::deleteLocalImage)
        storedPhoto = null
        _selectedAssetIdentifier.value = null
        _state.value = QuickIdentificationState.WaitingForPhoto
    }

    class Factory : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, and the view model is always built from the application
         * singleton's defaults.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return QuickIdentificationViewModel() as T
        }
    }

    companion object {
        /**
         * This is advancedUsage's value until the entitlement snapshot has been mapped.
         */
        val DEFAULT_ADVANCED_USAGE = RecognitionUsage("day", 0, 3, 3)
    }
}
