/*
 * Loads the birds observed on one calendar day and builds from them a sorted list, species groups,
 * timeline clusters and a draft count, away from the main thread. All of it is published as one
 * DayDetailState, and the narrower flows are read from that state. Loading and deletion run as
 * separate coroutines in viewModelScope. A new load cancels the previous one, and deletion cancels
 * any running load so a late result cannot refill an emptied screen. Saving a location writes it
 * through the repository, updates the state at once, then reloads.
 */
package com.draritro.birdy.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.allPhotos
import com.draritro.birdy.model.photoCount
import com.draritro.birdy.model.SpeciesGroup
import com.draritro.birdy.model.isComplete
import com.draritro.birdy.model.observationOrder
import com.draritro.birdy.service.location.LocationResolver
import com.draritro.birdy.service.photo.MediaImportService
import com.draritro.birdy.service.photo.PhotoImportService
import com.draritro.birdy.ui.common.PageLoadState
import com.draritro.birdy.ui.common.selectState
import com.draritro.birdy.util.DateFormatters
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 日期详情 ViewModel。
 *
 * 持有特定日期的鸟种列表。
 */
class DayDetailViewModel(
    private val dateMillis: Long,
    private val repository: BirdRepository,
    private val locationResolver: LocationResolver? = null,
    private val computationDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val deletionDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val mediaImportService: MediaImportService? = null
) : ViewModel() {

    private val _state = MutableStateFlow(DayDetailState())
    val state: StateFlow<DayDetailState> = _state.asStateFlow()

    /**
     * Every selector reads the same state flow, so birds, groups and counts always come from the
     * same load.
     */
    val birds = state.selectState { it.birds }
    val speciesGroups = state.selectState { it.speciesGroups }
    val timelineEntries = state.selectState { it.timelineEntries }
    val draftCount = state.selectState { it.draftCount }
    val dayLocationName = state.selectState { it.dayLocationName }

    private val _deleteState = MutableStateFlow(DayDeleteState.IDLE)
    val deleteState = _deleteState.asStateFlow()

    private var loadJob: Job? = null

    /**
     * These are plain getters over the current state, so nothing observes them or is told when
     * they change.
     */
    val speciesCount: Int get() = _state.value.speciesGroups.size
    val photoCount: Int get() = _state.value.birds.sumOf { it.photoCount }

    fun dateLabel(locale: Locale = Locale.getDefault()): String {
        val date = Date(dateMillis)
        // Chinese locales get a numeric year-month-day pattern, and all others get the full month
        // name followed by day and year.
        val pattern = if (locale.language == "zh") "yyyy年M月d日" else "MMMM d, yyyy"
        return SimpleDateFormat(pattern, locale).format(date)
    }

    /**
     * Compares era, year and day of year in the default time zone, so any two instants on the same
     * local calendar day count as today.
     */
    fun isToday(referenceTimeMillis: Long = System.currentTimeMillis()): Boolean {
        val day = Calendar.getInstance().apply { timeInMillis = dateMillis }
        val reference = Calendar.getInstance().apply { timeInMillis = referenceTimeMillis }
        return day.get(Calendar.ERA) == reference.get(Calendar.ERA) &&
                day.get(Calendar.YEAR) == reference.get(Calendar.YEAR) &&
                day.get(Calendar.DAY_OF_YEAR) == reference.get(Calendar.DAY_OF_YEAR)
    }

    fun loadBirds() {
        // Cancelling first stops an older, slower fetch from overwriting a newer result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // Resets only when nothing is shown yet, so a reload over READY data keeps the old
                // list visible until the new one arrives.
                if (_state.value.loadState != PageLoadState.READY) _state.value = DayDetailState()
                val start = DateFormatters.startOfDay(dateMillis)
                val end = DateFormatters.endOfDay(dateMillis)
                val all = repository.fetchByDate(start, end)
                // Sorting, grouping and clustering run on computationDispatcher, which is Default
                // unless another is injected.
                val built = withContext(computationDispatcher) {
                    val sorted = all.sortedWith(observationOrder)
                    // Only complete birds feed the species groups, while the draft count counts
                    // the incomplete ones.
                    val complete = sorted.filter { it.bird.isComplete }
                    DayDetailState(
                        loadState = PageLoadState.READY,
                        birds = sorted,
                        speciesGroups = SpeciesGroup.fromBirds(complete),
                        timelineEntries = DayTimelineEntry.cluster(sorted),
                        draftCount = all.count { !it.bird.isComplete }
                    )
                }
                // 加载位置信息
                val diaryDay = repository.fetchDiaryDay(dateMillis)
                // A blank stored location is treated the same as having none.
                val locName = diaryDay?.locationName?.takeIf { it.isNotBlank() }
                _state.value = built.copy(
                    dayLocationName = locName,
                    hasDayLocation = !locName.isNullOrBlank()
                )
            } catch (error: CancellationException) {
                // Rethrown so that a cancel from loadJob stops the coroutine instead of being
                // handled as a load failure.
                throw error
            } catch (_: Exception) {
                // A failed reload keeps the data already shown, and only a failed first load shows
                // ERROR.
                if (_state.value.loadState != PageLoadState.READY) {
                    _state.value = DayDetailState(loadState = PageLoadState.ERROR)
                }
            }
        }
    }

    /** 仅更新地点。 */
    suspend fun saveLocation(text: String) {
        // The location is persisted first, so if this throws, the state is left unchanged and the
        // exception reaches the caller.
        repository.updateDiaryLocation(dateMillis, text)
        // Updated before the reload so the UI shows the new value at once, trimmed, and "   "
        // becomes null with hasDayLocation false.
        _state.value = _state.value.copy(
            dayLocationName = text.trim().takeIf { it.isNotEmpty() },
            hasDayLocation = text.isNotBlank()
        )
        // The reload replaces the immediate update with whatever the repository now holds.
        loadBirds()
    }

    /**
     * Adds 12*60*60*1000 = 43,200,000 ms, so a dateMillis at the start of a day places the draft
     * at midday, and the result is the Long from createDraft.
     */
    suspend fun createNoteDraft(
        latitude: Double? = null,
        longitude: Double? = null
    ): Long = repository.createDraft(
        observedAt = dateMillis + (12 * 60 * 60 * 1000L),
        latitude = latitude,
        longitude = longitude
    )

    fun deleteDay(onDeleted: () -> Unit = {}) {
        // The list is captured before the guard, so the birds deleted are those in state at the
        // moment of the call.
        val birdsForDeletion = _state.value.birds
        // Ignores repeat calls while a deletion runs, but a FAILED state still allows a retry.
        if (_deleteState.value == DayDeleteState.DELETING) return
        loadJob?.cancel()
        _deleteState.value = DayDeleteState.DELETING
        viewModelScope.launch {
            try {
                withContext(deletionDispatcher) {
                    birdsForDeletion.forEach { item ->
                        item.allPhotos.forEach { photo ->
                            mediaImportService?.deleteLocalImage(photo.assetIdentifier)
                            photo.localVideoFilename?.let { filename ->
                                mediaImportService?.deleteLocalVideo(filename)
                            }
                        }
                        repository.delete(item.bird)
                    }
                }
                repository.deleteEmptyDiary(dateMillis)
                // Cancelled again in case a load started while the deletion was running.
                loadJob?.cancel()
                _state.value = DayDetailState(loadState = PageLoadState.READY)
                _deleteState.value = DayDeleteState.IDLE
                onDeleted()
            } catch (error: CancellationException) {
                // Returns to IDLE so a cancelled deletion does not block later ones.
                _deleteState.value = DayDeleteState.IDLE
                throw error
            } catch (_: Exception) {
                // FAILED stays until clearDeleteFailure, and birds deleted before the failure are
                // not restored.
                _deleteState.value = DayDeleteState.FAILED
            }
        }
    }

    fun clearDeleteFailure() {
        // Only FAILED moves to IDLE, so a running deletion's DELETING state is left alone.
        if (_deleteState.value == DayDeleteState.FAILED) _deleteState.value = DayDeleteState.IDLE
    }

    class Factory(
        private val dateMillis: Long,
        private val repository: BirdRepository,
        private val locationResolver: LocationResolver? = null
    ) : ViewModelProvider.Factory {
        /**
         * The factory returns a DayDetailViewModel whatever class is requested, hence the
         * unchecked cast.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DayDetailViewModel(
                dateMillis = dateMillis,
                repository = repository,
                locationResolver = locationResolver,
                mediaImportService = PhotoImportService(BirdyApp.instance)
            ) as T
        }
    }
}
