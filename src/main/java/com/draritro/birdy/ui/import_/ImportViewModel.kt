/*
 * Runs one media import session, from picked URIs to saved birds. Selected URIs become rows in a
 * single state flow. Each file is then saved locally and hashed, and its date and location are
 * read, on a background dispatcher. Files whose hash is already known are flagged as duplicates.
 * The rest are burst-grouped into one primary row per group plus MERGED member rows. Primary rows
 * are identified with limited concurrency, lifers are recomputed against a snapshot of stored
 * names, and saveAll persists the outcome. Rows must exist before any update by id, and
 * stagePrepared must run before identifyAllReady can find group roots.
 */
package com.draritro.birdy.ui.import_

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.PhotoGroup
import com.draritro.birdy.model.RecordState
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.model.displayName
import com.draritro.birdy.service.BirdChecklist
import com.draritro.birdy.service.identification.BirdIdentificationService
import com.draritro.birdy.service.identification.IdentificationError
import com.draritro.birdy.service.identification.IdentificationRequest
import com.draritro.birdy.service.identification.IdentificationResult
import com.draritro.birdy.service.identification.RecognitionMode
import com.draritro.birdy.service.location.LocationResolver
import com.draritro.birdy.service.photo.BurstGrouper
import com.draritro.birdy.service.photo.ContentHasher
import com.draritro.birdy.service.photo.ImageCache
import com.draritro.birdy.service.photo.ImportGroup
import com.draritro.birdy.service.photo.ImportItem
import com.draritro.birdy.service.photo.MediaImportService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Every optional service changes behaviour when null. Without photoImportService, every row fails
 * preparation. Without imageCache, every identification fails. maxConcurrentIdentifications caps
 * how many identify calls run at once.
 */
class ImportViewModel(
    private val repository: BirdRepository,
    private val identificationService: BirdIdentificationService,
    private val photoImportService: MediaImportService? = null,
    private val imageCache: ImageCache? = null,
    private val checklist: BirdChecklist? = null,
    private val photoProcessingDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val locationResolver: LocationResolver? = null,
    maxConcurrentIdentifications: Int = 3,
) : ViewModel() {
    /**
     * One row per selected URI, kept in selection order. Counter flows are derived from this list,
     * so each mutation must be followed by refreshProgressSummary.
     */
    internal val _results = MutableStateFlow<List<PendingBirdResult>>(emptyList())
    val results: StateFlow<List<PendingBirdResult>> = _results.asStateFlow()

    /**
     * completedCount and totalCount mirror ImportProgressSummary. They change only when
     * refreshProgressSummary runs, not on every row change.
     */
    private val _completedCount = MutableStateFlow(0)
    val completedCount: StateFlow<Int> = _completedCount.asStateFlow()

    private val _totalCount = MutableStateFlow(0)
    val totalCount: StateFlow<Int> = _totalCount.asStateFlow()

    /**
     * Number of rows in DUPLICATE status. beginImport resets it to 0 and refreshProgressSummary
     * recounts it.
     */
    private val _deduplicatedCount = MutableStateFlow(0)
    val deduplicatedCount: StateFlow<Int> = _deduplicatedCount.asStateFlow()

    /**
     * Sum over staged groups of the items beyond each group's first.
     */
    private val _mergedCount = MutableStateFlow(0)
    val mergedCount: StateFlow<Int> = _mergedCount.asStateFlow()

    private val _saveState = MutableStateFlow(ImportSaveState.IDLE)
    val saveState: StateFlow<ImportSaveState> = _saveState.asStateFlow()

    private val _bulkIdentificationState = MutableStateFlow(BulkIdentificationState())
    val bulkIdentificationState: StateFlow<BulkIdentificationState> = _bulkIdentificationState.asStateFlow()

    /**
     * Recomputed from the current rows on every read; nothing is cached.
     */
    val progressSummary: ImportProgressSummary
        get() = ImportProgressSummary.from(_results.value)

    val isComplete: Boolean
        get() = progressSummary.isComplete

    /**
     * Property initializers run in declaration order, so this check runs before the semaphore
     * below is built. It throws IllegalArgumentException for zero or negative values.
     */
    init {
        require(maxConcurrentIdentifications > 0)
    }

    /**
     * saveAll only uses tryLock, so a second save while one is running returns null instead of
     * waiting.
     */
    private val saveMutex = Mutex()
    internal val identificationSemaphore = Semaphore(maxConcurrentIdentifications)
    /**
     * Display names of birds already stored, captured once per processSelectedPhotos call.
     * recomputeLifers treats a name outside this set as new.
     */
    private var existingDisplayNamesSnapshot: Set<String> = emptySet()
    /**
     * One-shot flag for showing the quota prompt. beginImport and resumeQuotaLimited reset it.
     */
    private var quotaMembershipPresentationConsumed = false
    /**
     * Latest grouping result. The first item of each group is the root that identifyStagedGroups
     * sends for identification.
     */
    private var stagedGroups: List<ImportGroup> = emptyList()

    val hasFailed: Boolean get() = _results.value.any { it.isFailed && !it.isDeleted }
    /**
     * Rows that failed before preparation have no asset identifiers, so they are not counted as
     * retryable.
     */
    val hasRetryableFailure: Boolean get() = _results.value.any { it.isFailed && !it.isDeleted && it.assetIdentifiers.isNotEmpty() }
    /**
     * A batch made only of duplicates, or of duplicates plus deleted rows, can still be finished
     * even though no row is saveable.
     */
    val canSaveAll: Boolean get() = _results.value.any { it.isSaveable } ||
        allDeduplicated
    /**
     * Example: rows [DUPLICATE, DELETED] with a duplicate count of 1 give true. A single DELETED
     * row gives false because the count is 0.
     */
    val allDeduplicated: Boolean
        get() = _deduplicatedCount.value > 0 && _results.value.isNotEmpty() &&
            _results.value.all { it.status == ImportRowStatus.DUPLICATE || it.status == ImportRowStatus.DELETED }
    val progress: Float get() = progressSummary.progress
    /**
     * Names come from displayName, so the Chinese name is used whenever it is present.
     */
    val lifersInBatch: List<String> get() = _results.value.filter { it.isLifer && it.hasSpeciesName && !it.isDeleted }.map { displayName(it) }

    /**
     * Does nothing for an empty list. Preparation runs one URI at a time so that hashes seen
     * earlier in the batch can catch duplicates later in the same batch.
     */
    fun processSelectedPhotos(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // A URI is marked "video" only when the service exists and isVideoUri returns true without
        // throwing. Every other case becomes "photo".
        val descriptors = uris.map { uri ->
            ImportSelectionDescriptor(
                mediaType = if (photoImportService?.runCatching { isVideoUri(uri) }?.getOrDefault(false) == true) {
                    "video"
                } else {
                    "photo"
                },
            )
        }
        // Rows are created synchronously, before the coroutine starts. The UI shows PREPARING rows
        // at once, and the later updates by id can find them.
        beginImport(descriptors)

        viewModelScope.launch {
            // Taken before any identification, so names found in this batch never count as already
            // known.
            existingDisplayNamesSnapshot = captureExistingDisplayNames()
            // Hashes of stored media. A failed fetch is treated as "nothing stored". The set is
            // mutable so that each prepared item's hash is added to it.
            val seenHashes = runCatching { repository.fetchAllContentHashes() }
                .getOrDefault(emptySet())
                .toMutableSet()
            val importer = photoImportService
            // With no importer, every row becomes FAILED and grouping never runs.
            if (importer == null) {
                descriptors.forEach { descriptor -> markPreparationFailed(descriptor.id) }
                return@launch
            }

            // mapNotNull is sequential, so with two identical files the first one selected is kept
            // and the second becomes DUPLICATE.
            val preparedItems = descriptors.zip(uris).mapNotNull { (descriptor, uri) ->
                val item = runCatching {
                    withContext(photoProcessingDispatcher) {
                        processUri(descriptor.id, uri, seenHashes, importer)
                    }
                }.getOrNull()
                // A null item is either a duplicate, whose row is already DUPLICATE, or a failure,
                // whose row is still PREPARING. Only the second case is marked FAILED.
                if (item != null) {
                    item.contentHash?.let(seenHashes::add)
                    markPrepared(item)
                } else if (resultFor(descriptor.id).status == ImportRowStatus.PREPARING) {
                    markPreparationFailed(descriptor.id)
                }
                item
            }
            // Maps each descriptor id to its selection index. Items inside each group, and then
            // the groups themselves, are re-sorted by that index, with unknown ids last. Example:
            // selection A, B, C with B and C in one burst gives [A], then [B, C].
            val descriptorOrder = descriptors.mapIndexed { index, descriptor -> descriptor.id to index }.toMap()
            val groups = BurstGrouper.group(preparedItems.map {
                // sourceId carries the descriptor id through grouping, so each group item can be
                // matched back to its row.
                ImportItem(it.uri, it.contentHash, it.mimeType, it.mediaType, it.duration, it.localVideoFilename, it.capturedAt, it.latitude, it.longitude, it.sourceId, it.identifier)
            }).map { group -> group.copy(items = group.items.sortedBy { descriptorOrder[it.sourceId] ?: Int.MAX_VALUE }) }
                .sortedBy { group -> group.items.firstOrNull()?.let { descriptorOrder[it.sourceId] } ?: Int.MAX_VALUE }
            stagePrepared(groups)
        }
    }

    /**
     * Replaces every row from any earlier batch and resets the per-batch counters and the quota
     * flag. Each row starts PREPARING with the pending sentinel and no assets.
     */
    fun beginImport(descriptors: List<ImportSelectionDescriptor>) {
        quotaMembershipPresentationConsumed = false
        _deduplicatedCount.value = 0
        _mergedCount.value = 0
        _results.value = descriptors.map { descriptor ->
            PendingBirdResult(
                id = descriptor.id,
                assetIdentifiers = emptyList(),
                speciesName = "__pending__",
                mediaTypes = listOf(descriptor.mediaType),
                capturedAt = descriptor.capturedAt,
                status = ImportRowStatus.PREPARING,
            )
        }
        refreshProgressSummary()
    }

    /**
     * Marks a single prepared item READY. stagePrepared later overwrites this with group-level
     * data for primary and merged rows.
     */
    private fun markPrepared(item: SavedImportItem) {
        updateResult(item.sourceId) {
            it.copy(
                assetIdentifiers = listOf(item.identifier),
                speciesName = "__pending__",
                mediaTypes = listOf(item.mediaType),
                durations = listOf(item.duration),
                localVideoFilenames = listOf(item.localVideoFilename),
                capturedAt = item.capturedAt,
                latitude = item.latitude,
                longitude = item.longitude,
                photoLocations = listOf(ImportPhotoLocation(item.latitude, item.longitude)),
                contentHashes = listOf(item.contentHash),
                mimeTypes = listOf(item.mimeType),
                status = ImportRowStatus.READY,
                attemptState = IdentificationAttemptState.NOT_ATTEMPTED,
            )
        }
    }

    /**
     * Asset identifiers are left as they were, which is empty for rows that never finished
     * preparing. That keeps those rows out of retryFailed.
     */
    fun markPreparationFailed(sourceId: String) {
        updateResult(sourceId) {
            it.copy(
                speciesName = "__failed__",
                speciesCategory = SpeciesCategory.UNKNOWN,
                status = ImportRowStatus.FAILED,
                attemptState = IdentificationAttemptState.NOT_ATTEMPTED,
            )
        }
    }

    /**
     * Returns null when the item should not continue. Duplicates have already been marked by the
     * time null comes back. Exceptions from the importer reach the caller.
     */
    internal suspend fun processUri(
        sourceId: String,
        uri: Uri,
        seenHashes: Set<String>,
        importer: MediaImportService,
    ): SavedImportItem? {
        val isVideo = importer.isVideoUri(uri)
        return if (isVideo) {
            processVideoUri(sourceId, uri, seenHashes, importer)
        } else {
            processPhotoUri(sourceId, uri, seenHashes, importer)
        }
    }

    /**
     * The original is saved before the hash check, so a duplicate still has a local copy.
     * persistAll later deletes it, because duplicate rows have their files removed.
     */
    private suspend fun processPhotoUri(
        sourceId: String,
        uri: Uri,
        seenHashes: Set<String>,
        importer: MediaImportService,
    ): SavedImportItem? {
        val saved = importer.saveOriginalPhoto(uri)
        val hash = saved.contentHash
        val exifDate = importer.extractExifDate(uri)
        val exifLoc = importer.extractExifLocation(uri)
        // Species fields are copied from the matching stored bird. When no stored bird matches,
        // the row shows the unidentified sentinel.
        if (hash in seenHashes) {
            val existing = repository.fetchBirdByContentHash(hash)
            markDuplicate(sourceId, saved.identifier, hash, "photo", capturedAt = exifDate, location = exifLoc, existingBird = existing)
            return null
        }
        return SavedImportItem(
            sourceId = sourceId,
            uri = uri,
            identifier = saved.identifier,
            contentHash = hash,
            capturedAt = exifDate,
            latitude = exifLoc?.first,
            longitude = exifLoc?.second,
            mimeType = saved.mimeType,
            mediaType = "photo",
        )
    }

    private suspend fun processVideoUri(
        sourceId: String,
        uri: Uri,
        seenHashes: Set<String>,
        importer: MediaImportService,
    ): SavedImportItem? {
        // A missing thumbnail returns null while the row is still PREPARING, so the caller marks
        // it FAILED.
        val thumbnail = importer.extractVideoThumbnail(uri) ?: return null
        // Uses the video's own content hash. The thumbnail's hash is used only when that hash is
        // unavailable.
        val hash = importer.videoContentHash(uri) ?: ContentHasher.hash(thumbnail)
        val exifDate = importer.extractExifDate(uri)
        val exifLoc = importer.extractExifLocation(uri)
        val duration = importer.extractVideoDuration(uri)
        if (hash in seenHashes) {
            // A duplicate video stores only its thumbnail. The video file itself is not copied.
            val localIdentifier = importer.saveImageLocally(thumbnail)
            val existing = repository.fetchBirdByContentHash(hash)
            markDuplicate(sourceId, localIdentifier, hash, "video", duration, exifDate, exifLoc, existing)
            return null
        }
        // A new video stores its thumbnail as the asset identifier, plus a local copy of the full
        // video.
        val identifier = importer.saveImageLocally(thumbnail)
        val localVideo = importer.saveVideoLocally(uri)
        return SavedImportItem(
            sourceId = sourceId,
            uri = uri,
            identifier = identifier,
            contentHash = hash,
            capturedAt = exifDate,
            latitude = exifLoc?.first,
            longitude = exifLoc?.second,
            mediaType = "video",
            duration = duration,
            localVideoFilename = localVideo,
        )
    }

    /**
     * Sets isDuplicate, which keeps the row out of saving and lifer counting. Its local thumbnail
     * or photo is deleted when the batch is saved.
     */
    private fun markDuplicate(
        sourceId: String,
        localIdentifier: String,
        hash: String,
        mediaType: String,
        duration: Double? = null,
        capturedAt: Long?,
        location: Pair<Double, Double>?,
        existingBird: BirdWithPhotos?,
    ) {
        updateResult(sourceId) {
            val bird = existingBird?.bird
            it.copy(
                assetIdentifiers = listOf(localIdentifier),
                speciesName = bird?.speciesName ?: "__unidentified__",
                chineseName = bird?.chineseName,
                latinName = bird?.latinName,
                speciesId = bird?.speciesId,
                mediaTypes = listOf(mediaType),
                durations = listOf(duration),
                capturedAt = capturedAt,
                latitude = location?.first,
                longitude = location?.second,
                photoLocations = listOf(ImportPhotoLocation(location?.first, location?.second)),
                contentHashes = listOf(hash),
                isDuplicate = true,
                status = ImportRowStatus.DUPLICATE,
            )
        }
    }

    /**
     * For each group, the first item becomes the primary row, which carries parallel lists where
     * index i describes item i. The other items become MERGED rows with mergedInto pointing to the
     * primary. Date and location on the primary come from group-level values.
     */
    private fun stagePrepared(groups: List<ImportGroup>) {
        stagedGroups = groups
        // Example: groups of sizes 3, 1 and 2 give 2 + 0 + 1 = 3 merged rows.
        _mergedCount.value = groups.sumOf { maxOf(0, it.items.size - 1) }
        groups.forEach { group ->
            require(group.items.isNotEmpty()) { "Import group must contain at least one item" }
            val primary = group.items.first().sourceId
            // resultFor throws IllegalStateException if the primary id has no row.
            val primaryRow = resultFor(primary).copy(
                assetIdentifiers = group.items.map { it.assetIdentifier },
                speciesName = "__pending__", mediaTypes = group.items.map { it.mediaType }, durations = group.items.map { it.duration },
                localVideoFilenames = group.items.map { it.localVideoFilename }, capturedAt = group.capturedAt, latitude = group.latitude, longitude = group.longitude,
                photoLocations = group.items.map { ImportPhotoLocation(it.latitude, it.longitude) }, contentHashes = group.items.map { it.contentHash }, mimeTypes = group.items.map { it.mimeType },
                status = ImportRowStatus.READY, attemptState = IdentificationAttemptState.NOT_ATTEMPTED, itemCount = group.items.size,
            )
            // Each group makes its own pass over the rows. Rows outside the group are returned
            // unchanged.
            _results.update { rows ->
                rows.map { row ->
                    when {
                        row.id == primary -> primaryRow
                        // drop(1) excludes the primary, so only the other members become MERGED.
                        group.items.drop(1).any { it.sourceId == row.id } -> {
                            val item = group.items.first { it.sourceId == row.id }
                            row.copy(
                                assetIdentifiers = listOf(item.assetIdentifier), speciesName = "__pending__", mediaTypes = listOf(item.mediaType), durations = listOf(item.duration),
                                localVideoFilenames = listOf(item.localVideoFilename), capturedAt = item.capturedAt, latitude = item.latitude, longitude = item.longitude,
                                photoLocations = listOf(ImportPhotoLocation(item.latitude, item.longitude)), contentHashes = listOf(item.contentHash), mimeTypes = listOf(item.mimeType),
                                status = ImportRowStatus.MERGED, mergedInto = primary,
                            )
                        }
                        else -> row
                    }
                }
            }
        }
        // Counts are refreshed once, after every group has been written.
        refreshProgressSummary()
    }

    /**
     * Starts a run only when at least one live READY row exists.
     */
    fun identifyAllReady() {
        if (_results.value.any { it.status == ImportRowStatus.READY && !it.isDeleted }) viewModelScope.launch { identifyStagedGroups() }
    }

    /**
     * A call made while a bulk run is active is ignored. The finally block resets the state even
     * if the run throws or is cancelled.
     */
    fun identifyUnorganized() {
        if (_bulkIdentificationState.value.isRunning) return
        // linkedSetOf keeps the rows in list order.
        val targetIds = _results.value.filter { it.isAwaitingAutomaticIdentification }.mapTo(linkedSetOf()) { it.id }
        if (targetIds.isEmpty()) return
        _bulkIdentificationState.value = BulkIdentificationState(true, targetIds.size)
        viewModelScope.launch {
            try {
                identifyIndividually(targetIds)
            } finally {
                _bulkIdentificationState.value = BulkIdentificationState()
            }
        }
    }

    /**
     * coroutineScope returns only after every async has finished. Rows are sent in capture-time
     * order, and rows with no capture time sort first.
     */
    private suspend fun identifyIndividually(ids: Set<String>) {
        coroutineScope {
            _results.value.filter { it.id in ids }.sortedBy { it.capturedAt }.map { pending ->
                async {
                    // No more than maxConcurrentIdentifications identify calls hold a permit at
                    // the same time, across all identify paths.
                    identificationSemaphore.withPermit {
                        val inProgress = pending.copy(status = ImportRowStatus.IDENTIFYING, attemptState = IdentificationAttemptState.IN_PROGRESS)
                        // A row deleted or renamed while queued keeps its new state and is not sent.
                        resultFor(pending.id).takeIf { it.status != pending.status }?.let { return@withPermit it }
                        // The row is marked IDENTIFYING before the call, so progress shows it as
                        // in flight.
                        updateResult(pending.id) { inProgress }
                        identifySingle(inProgress)
                    }
                }
            }.forEach { deferred ->
                val finished = deferred.await()
                // Results are written back in launch order, not completion order. A fast later row
                // shows IDENTIFYING until every earlier row has been written. A row deleted or
                // renamed meanwhile is no longer in flight and keeps that change.
                _results.update { rows -> rows.map { if (it.id == finished.id && it.status.isInFlight) finished else it } }
                refreshProgressSummary()
            }
            // Lifers are recomputed only after every result is written, because lifer status
            // depends on row order.
            recomputeLifers()
        }
    }

    /**
     * Only rows whose canOrganize is true are sent. They are queued in list order.
     */
    fun identifySelection(ids: Set<String>) {
        val targets = _results.value.filter { it.id in ids && it.canOrganize }
        if (targets.isEmpty()) return
        viewModelScope.launch { identifyIndividually(targets.mapTo(linkedSetOf()) { it.id }) }
    }

    /**
     * Roots are live READY rows that head a staged group. MERGED members are never sent
     * themselves; the group's items are carried by the primary row.
     */
    private suspend fun identifyStagedGroups() {
        val roots = _results.value.filter { row -> row.status == ImportRowStatus.READY && !row.isDeleted && stagedGroups.any { group -> group.items.firstOrNull()?.sourceId == row.id } }
        val deferreds = roots.map { pending ->
            viewModelScope.async {
                identificationSemaphore.withPermit {
                    val inProgress = pending.copy(status = ImportRowStatus.IDENTIFYING, attemptState = IdentificationAttemptState.IN_PROGRESS)
                    // A root whose status changed while it waited for a permit is returned
                    // unchanged, so it is not sent.
                    resultFor(pending.id).takeIf { it.status != pending.status }?.let { return@withPermit it }
                    updateResult(pending.id) { inProgress }
                    identifySingle(inProgress)
                }
            }
        }
        deferreds.forEach { deferred ->
            val finished = deferred.await()
            // A result is written only while the row is still in flight, so a delete or rename
            // made in the meantime is kept.
            _results.update { rows -> rows.map { if (it.id == finished.id && it.status.isInFlight) finished else it } }
            refreshProgressSummary()
        }
        recomputeLifers()
        // If the summary reports the import as complete, no row may still be in flight. check
        // throws IllegalStateException otherwise.
        if (isComplete) {
            check(_results.value.none { it.status.isInFlight }) { "Completed import still contains in-flight rows" }
        }
    }

    /**
     * Maps every outcome to a row with a FINISHED attempt. Only the first asset is loaded and
     * sent, at size 1024, so a burst group is judged by its primary image. A region code is looked
     * up only when both coordinates and a resolver exist.
     */
    internal suspend fun identifySingle(group: PendingBirdResult): PendingBirdResult {
        return try {
            val cache = imageCache ?: return group.copy(speciesName = "__failed__", status = ImportRowStatus.FAILED, speciesCategory = SpeciesCategory.UNKNOWN, attemptState = IdentificationAttemptState.FINISHED)
            val bitmap = cache.loadBitmap(group.assetIdentifiers.first(), 1024) ?: return group.copy(speciesName = "__failed__", status = ImportRowStatus.FAILED, speciesCategory = SpeciesCategory.UNKNOWN, attemptState = IdentificationAttemptState.FINISHED)
            val region = if (group.latitude != null && group.longitude != null) locationResolver?.resolveRegionCode(group.latitude, group.longitude) else null
            val result = identificationService.identify(bitmap, IdentificationRequest(region, RecognitionMode.STANDARD))
            // Names come from the checklist-calibrated result, while confidence, source and
            // category come from the raw result.
            val canonical = withContext(photoProcessingDispatcher) { calibrate(result) }
            group.copy(
                speciesName = canonical.speciesName,
                chineseName = canonical.chineseName,
                latinName = canonical.latinName,
                speciesId = canonical.speciesId,
                confidence = result.confidence,
                source = result.source,
                speciesCategory = result.category,
                status = ImportRowStatus.IDENTIFIED,
                attemptState = IdentificationAttemptState.FINISHED,
            )
        } catch (error: IdentificationError.QuotaExceeded) {
            // The quota details stay on the row for display, and QUOTA_LIMITED lets
            // resumeQuotaLimited pick the row up again.
            group.copy(speciesName = "__failed__", status = ImportRowStatus.QUOTA_LIMITED, quota = error.quota, speciesCategory = SpeciesCategory.UNKNOWN, attemptState = IdentificationAttemptState.FINISHED)
        } catch (error: IdentificationError.SpeciesNotInSelectedRegion) {
            // Out-of-region, no-animal and parse errors give UNIDENTIFIED with the unidentified
            // sentinel. Missing inputs and other exceptions give FAILED with the failed sentinel.
            group.copy(speciesName = "__unidentified__", status = ImportRowStatus.UNIDENTIFIED, speciesCategory = SpeciesCategory.UNKNOWN, attemptState = IdentificationAttemptState.FINISHED)
        } catch (error: IdentificationError.NoAnimalDetected) {
            group.copy(speciesName = "__unidentified__", status = ImportRowStatus.UNIDENTIFIED, speciesCategory = SpeciesCategory.UNKNOWN, attemptState = IdentificationAttemptState.FINISHED)
        } catch (error: IdentificationError.ParseFailed) {
            group.copy(speciesName = "__unidentified__", status = ImportRowStatus.UNIDENTIFIED, speciesCategory = SpeciesCategory.UNKNOWN, attemptState = IdentificationAttemptState.FINISHED)
        } catch (_: Exception) {
            group.copy(speciesName = "__failed__", status = ImportRowStatus.FAILED, speciesCategory = SpeciesCategory.UNKNOWN, attemptState = IdentificationAttemptState.FINISHED)
        }
    }

    /**
     * Only BIRD results are matched against the checklist. An exact match replaces all names and
     * supplies speciesId. Otherwise the raw names are kept and speciesId is null.
     */
    internal fun calibrate(result: IdentificationResult): CanonicalIdentification {
        if (result.category == SpeciesCategory.BIRD) {
            checklist?.exactMatch(result.chineseName, result.speciesName, result.latinName)?.let {
                return CanonicalIdentification(it.englishName, it.chineseName, it.latinName, it.speciesId)
            }
        }
        return CanonicalIdentification(result.speciesName, result.chineseName, result.latinName, null)
    }

    /**
     * Failed rows with assets are all marked IDENTIFYING first, then sent under the semaphore.
     * Each result is written back only if its row is still in flight. Counts refresh after each
     * result.
     */
    fun retryFailed() {
        viewModelScope.launch {
            val targetIds = _results.value.filter { it.isFailed && !it.isDeleted && it.assetIdentifiers.isNotEmpty() }.map { it.id }
            if (targetIds.isEmpty()) return@launch

            _results.update { rows ->
                rows.map { row ->
                    if (row.id !in targetIds) return@map row
                    row.copy(
                        status = ImportRowStatus.IDENTIFYING,
                        speciesName = "__pending__",
                        attemptState = IdentificationAttemptState.IN_PROGRESS,
                    )
                }
            }
            refreshProgressSummary()

            // Reads the rows after the IDENTIFYING update, so the copies sent to identifySingle
            // already carry the in-progress state.
            val deferreds = _results.value
                .filter { it.id in targetIds }
                .map { pending ->
                    async {
                        identificationSemaphore.withPermit {
                            identifySingle(pending)
                        }
                    }
                }

            deferreds.forEach { deferred ->
                val updated = deferred.await()
                _results.update { rows ->
                    rows.map { row ->
                        if (row.id != updated.id || !row.status.isInFlight) return@map row
                        updated
                    }
                }
                refreshProgressSummary()
            }

            recomputeLifers()
        }
    }

    /**
     * Resets the quota prompt flag so that a new quota hit can be shown again. Clears the stored
     * quota and re-sends every live quota-limited row. Counts refresh once, after all results are
     * written.
     */
    fun resumeQuotaLimited() {
        quotaMembershipPresentationConsumed = false
        viewModelScope.launch {
            val targetIds = _results.value
                .filter { it.isQuotaLimited && !it.isDeleted }
                .map { it.id }
            if (targetIds.isEmpty()) return@launch

            _results.update { rows ->
                rows.map { row ->
                    if (row.id !in targetIds) return@map row
                    row.copy(quota = null, status = ImportRowStatus.IDENTIFYING, attemptState = IdentificationAttemptState.IN_PROGRESS)
                }
            }
            refreshProgressSummary()

            _results.value
                .filter { it.id in targetIds }
                .map { pending ->
                    async {
                        identificationSemaphore.withPermit {
                            identifySingle(pending)
                        }
                    }
                }
                .forEach { deferred ->
                    val updated = deferred.await()
                    _results.update { rows ->
                        rows.map { row ->
                            if (row.id != updated.id || !row.status.isInFlight) return@map row
                            updated
                        }
                    }
                }
            refreshProgressSummary()
            recomputeLifers()
        }
    }

    /**
     * Returns true at most once until the flag is next reset, and only when a live quota-limited
     * row exists. When no such row exists the flag stays unset, so a later call can still return
     * true.
     */
    fun consumeQuotaMembershipPresentation(): Boolean {
        if (quotaMembershipPresentationConsumed) return false
        val hasPresentableQuotaRow = _results.value.any { it.isQuotaLimited && !it.isDeleted }
        if (hasPresentableQuotaRow) quotaMembershipPresentationConsumed = true
        return hasPresentableQuotaRow
    }

    fun updateSpecies(
        id: String,
        speciesName: String,
        chineseName: String?,
        latinName: String?,
    ) {
        updateSpecies(setOf(id), speciesName, chineseName, latinName)
    }

    /**
     * Every listed row becomes IDENTIFIED, whatever its earlier status. speciesId comes from an
     * exact checklist match, or is null. speciesCategory is left unchanged, and it decides whether
     * recomputeLifers considers the row.
     */
    fun updateSpecies(
        ids: Set<String>,
        speciesName: String,
        chineseName: String?,
        latinName: String?,
    ) {
        _results.update { rows ->
            rows.map { row ->
                if (row.id !in ids) return@map row
                val canonical = checklist?.exactMatch(chineseName, speciesName, latinName)
                row.copy(
                    speciesName = speciesName,
                    chineseName = chineseName,
                    latinName = latinName,
                    speciesId = canonical?.speciesId,
                    status = ImportRowStatus.IDENTIFIED,
                )
            }
        }
        refreshProgressSummary()
        recomputeLifers()
    }

    /**
     * A soft delete: the row stays in the list with the DELETED status, so persistAll can remove
     * its local files.
     */
    fun deletePending(id: String) {
        _results.update { rows ->
            rows.map { row ->
                if (row.id != id) return@map row
                row.copy(status = ImportRowStatus.DELETED, isDeleted = true)
            }
        }
        refreshProgressSummary()
        recomputeLifers()
    }

    /**
     * Returns null at once if a save is already running. On success the state goes back to IDLE
     * and the latest capture time is returned. Cancellation resets the state and is rethrown. Any
     * other exception sets FAILED and returns null. The mutex is released in every case.
     */
    suspend fun saveAll(): Long? {
        if (!saveMutex.tryLock()) return null
        _saveState.value = ImportSaveState.SAVING
        return try {
            val latest = withContext(photoProcessingDispatcher) {
                persistAll()
            }
            _saveState.value = ImportSaveState.IDLE
            latest
        } catch (cancelled: CancellationException) {
            _saveState.value = ImportSaveState.IDLE
            throw cancelled
        } catch (_: Exception) {
            _saveState.value = ImportSaveState.FAILED
            null
        } finally {
            saveMutex.unlock()
        }
    }

    /**
     * First deletes the local files of deleted and duplicate rows, matching videos by index. Then
     * each saveable row gets one Bird, one PhotoGroup at sortIndex 0 and one BirdPhoto per asset.
     * Earlier inserts are not undone if a later one throws.
     */
    private suspend fun persistAll(): Long {
        _results.value.filter { it.isDeleted || it.isDuplicate }.forEach { result ->
            result.assetIdentifiers.forEachIndexed { index, identifier ->
                photoImportService?.deleteLocalImage(identifier)
                result.localVideoFilenames.getOrNull(index)?.let { photoImportService?.deleteLocalVideo(it) }
            }
        }

        for (result in _results.value.filter { it.isSaveable }) {
            // Example: a QUOTA_LIMITED row holding the failed sentinel is stored as "Unidentified"
            // in DRAFT state. Only other statuses keep their species name and are stored as
            // COMPLETE.
            val displayName = if (result.status == ImportRowStatus.READY ||
                result.status == ImportRowStatus.UNIDENTIFIED ||
                result.status == ImportRowStatus.FAILED ||
                result.status == ImportRowStatus.QUOTA_LIMITED
            ) "Unidentified" else result.speciesName
            val isPending = displayName == "Unidentified"
            // photoDate falls back to the current time when the row has no capture time.
            val bird = Bird(
                speciesId = result.speciesId,
                speciesName = displayName,
                chineseName = result.chineseName,
                latinName = result.latinName,
                confidence = result.confidence,
                identificationSource = result.source,
                speciesCategory = result.speciesCategory,
                createdAt = System.currentTimeMillis(),
                photoDate = result.capturedAt ?: System.currentTimeMillis(),
                latitude = result.latitude,
                longitude = result.longitude,
                recordState = if (isPending) RecordState.DRAFT else RecordState.COMPLETE,
            )

            val birdId = repository.insert(bird)
            val groupId = repository.insertPhotoGroup(PhotoGroup(birdId = birdId, sortIndex = 0))

            // Every photo gets the row-level capture time, but each photo keeps its own location.
            // Lists shorter than the asset list fall back to "image/jpeg" and "photo".
            result.assetIdentifiers.forEachIndexed { index, identifier ->
                val location = result.photoLocations.getOrNull(index)
                repository.insertBirdPhoto(BirdPhoto(
                    photoGroupId = groupId, assetIdentifier = identifier,
                    mimeType = result.mimeTypes.getOrNull(index) ?: "image/jpeg",
                    contentHash = result.contentHashes.getOrNull(index),
                    capturedAt = result.capturedAt, latitude = location?.latitude, longitude = location?.longitude,
                    mediaType = result.mediaTypes.getOrNull(index) ?: "photo",
                    duration = result.durations.getOrNull(index), localVideoFilename = result.localVideoFilenames.getOrNull(index),
                    sortIndex = index,
                ))
            }
        }

        // Example: capture times [1000, null, 3000] on saveable or duplicate rows return 3000. If
        // no row has a capture time, the current time is returned.
        return _results.value
            .filter { it.isSaveable || it.isDuplicate }
            .mapNotNull { it.capturedAt }
            .maxOrNull()
            ?: System.currentTimeMillis()
    }

    /**
     * A failed fetch gives an empty set, so every identified bird in the batch can count as a
     * lifer. Stored "Unidentified" birds are left out.
     */
    private suspend fun captureExistingDisplayNames(): Set<String> {
        val birds = try {
            repository.fetchAll()
        } catch (_: Exception) {
            emptyList()
        }
        return birds
            .filter { it.bird.speciesName != "Unidentified" }
            .map { it.displayName }
            .toSet()
    }

    private fun displayName(result: PendingBirdResult): String = result.chineseName ?: result.speciesName

    /**
     * Walks the rows in list order. The first row with a name absent from the snapshot is a lifer,
     * and later rows with the same name are not. Example: snapshot {X} and names [Y, Y, X] give
     * true, false, false. Non-bird, duplicate, deleted and nameless rows are set to false.
     */
    internal fun recomputeLifers() {
        val seen = mutableSetOf<String>()
        _results.update { rows ->
            rows.map { row ->
                if (row.speciesCategory != SpeciesCategory.BIRD || row.isDuplicate || row.isDeleted || !row.hasSpeciesName) {
                    return@map row.copy(isLifer = false)
                }
                val key = displayName(row)
                val isLifer = key !in existingDisplayNamesSnapshot && key !in seen
                if (isLifer) seen.add(key)
                row.copy(isLifer = isLifer)
            }
        }
    }

    /**
     * Throws IllegalStateException when no row has this id.
     */
    private fun resultFor(sourceId: String): PendingBirdResult =
        checkNotNull(_results.value.firstOrNull { it.id == sourceId }) {
            "No import row exists for source ID $sourceId"
        }

    /**
     * Transforms every row with a matching id. The check runs after the update, so a missing id
     * throws, while the flow value is a fresh list with the same rows. On success the counts are
     * refreshed.
     */
    internal fun updateResult(sourceId: String, transform: (PendingBirdResult) -> PendingBirdResult) {
        var found = false
        _results.update { rows ->
            rows.map { row ->
                if (row.id != sourceId) row else transform(row).also { found = true }
            }
        }
        check(found) { "No import row exists for source ID $sourceId" }
        refreshProgressSummary()
    }

    /**
     * Reads the summary once so that the total and completed counts come from the same row list.
     */
    internal fun refreshProgressSummary() {
        val projection = progressSummary
        _totalCount.value = projection.totalCount
        _completedCount.value = projection.completedCount
        _deduplicatedCount.value = _results.value.count { it.status == ImportRowStatus.DUPLICATE }
    }

    /**
     * maxConcurrentIdentifications is not passed, so models built here use the default of 3.
     */
    class Factory(
        private val repository: BirdRepository,
        private val identificationService: BirdIdentificationService,
        private val photoImportService: MediaImportService? = null,
        private val imageCache: ImageCache? = null,
        private val checklist: BirdChecklist? = null,
        private val photoProcessingDispatcher: CoroutineDispatcher = Dispatchers.IO,
        private val locationResolver: LocationResolver? = null,
    ) : ViewModelProvider.Factory {
        /**
         * Always builds an ImportViewModel, whatever modelClass is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ImportViewModel(
                repository,
                identificationService,
                photoImportService,
                imageCache,
                checklist,
                photoProcessingDispatcher,
                locationResolver,
            ) as T
        }
    }
}
