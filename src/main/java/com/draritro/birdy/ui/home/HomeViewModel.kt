/*
 * Builds the home screen's diary list. Pages of diary days come from the repository, or once from
 * a startup prefetch, and are merged into an accumulated list. That list is grouped off the main
 * thread into month sections, with a placeholder added for today. Results go out through state
 * flows for the sections, the content state, the loading flag and whether more pages exist. After
 * each publish, a background job fills in missing location names, and a newer load cancels it.
 */
package com.draritro.birdy.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.model.DiaryDayWithRecords
import com.draritro.birdy.model.observationOrder
import com.draritro.birdy.service.benchmark.PerformanceTrace
import com.draritro.birdy.service.location.LocationResolver
import com.draritro.birdy.util.DateFormatters
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * computationDispatcher runs the grouping work, and nowProvider decides which day counts as today.
 */
class HomeViewModel(
    private val repository: BirdRepository,
    private val computationDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val locationResolver: LocationResolver? = null,
    private val startupPage: (suspend () -> List<DiaryDayWithRecords>?)? = null,
    private val nowProvider: () -> Long = System::currentTimeMillis,
) : ViewModel() {

    private val _monthSections = MutableStateFlow<List<MonthSection>>(emptyList())
    val monthSections: StateFlow<List<MonthSection>> = _monthSections.asStateFlow()
    private val _contentState = MutableStateFlow(HomeContentState.UNINITIALIZED)
    val contentState: StateFlow<HomeContentState> = _contentState.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    /**
     * Holds every day fetched since the last reset, in repository order; beforeDayStart is the
     * dayStart of its last entry and serves as the cursor for the next page.
     */
    private val loadedDays = mutableListOf<DiaryDayWithRecords>()
    private var beforeDayStart: Long? = null
    private var locationResolutionJob: Job? = null

    fun isEmpty(): Boolean = _monthSections.value.isEmpty()

    fun loadBirds() {
        if (_isLoading.value) return
        locationResolutionJob?.cancel()
        // LOADING is only shown when nothing is on screen yet, so a refresh keeps the current
        // sections visible.
        if (_monthSections.value.isEmpty()) {
            _contentState.value = HomeContentState.LOADING
        }
        loadPage(reset = true)
    }

    fun loadNextPage() {
        if (!_hasMore.value || _isLoading.value) return
        loadPage(reset = false)
    }

    private fun loadPage(reset: Boolean) {
        viewModelScope.launch {
            // Checked again inside the coroutine so that only one load runs at a time.
            if (_isLoading.value) return@launch
            _isLoading.value = true
            // A reset reloads at least as many days as are already shown, so a refresh after
            // scrolling does not shrink the list: with 25 days loaded it asks for 25, with none it
            // asks for 5.
            val requestedPageSize = if (reset) maxOf(INITIAL_PAGE_SIZE, loadedDays.size) else PAGE_SIZE
            PerformanceTrace.mark("diary.query.begin")
            // The startup page is only taken on the first reset with nothing loaded; if it yields
            // null, the repository is queried instead.
            val prefetchedPage = if (reset && loadedDays.isEmpty()) startupPage?.invoke() else null
            val loadedPage = prefetchedPage ?: repository.fetchDiaryDaysPage(
                requestedPageSize,
                if (reset) null else beforeDayStart,
            )
            PerformanceTrace.mark("diary.query.end")
            if (reset) loadedDays.clear()
            // Days whose id is already loaded are dropped, so overlapping pages do not add
            // duplicates.
            loadedDays.addAll(loadedPage.filter { page -> loadedDays.none { it.diaryDay.id == page.diaryDay.id } })
            beforeDayStart = loadedDays.lastOrNull()?.diaryDay?.dayStart
            // A page shorter than requested means the end was reached; for example, 3 days back
            // for a request of 20 sets hasMore to false.
            _hasMore.value = loadedPage.size == requestedPageSize
            val today = DateFormatters.startOfDay(nowProvider())
            // Flat records are only fetched when a reset finds no diary days; they are then
            // grouped by photo date instead.
            val legacyRecords = if (reset && loadedDays.isEmpty()) repository.fetchAll() else emptyList()
            val locale = Locale.getDefault()
            val sections = withContext(computationDispatcher) {
                PerformanceTrace.mark("diary.organize.begin")
                val persistedDaySections = loadedDays.map { day ->
                    DaySection(
                        date = day.diaryDay.dayStart,
                        birds = day.records.sortedWith(observationOrder),
                        latitude = day.diaryDay.latitude,
                        longitude = day.diaryDay.longitude,
                        locationName = day.diaryDay.locationName,
                    )
                }
                // Legacy days get coordinates from the first record that has both latitude and
                // longitude, and no location name.
                val legacyDaySections = legacyRecords
                    .groupBy { DateFormatters.startOfDay(it.bird.photoDate) }
                    .map { (date, dayRecords) ->
                        DaySection(
                            date,
                            dayRecords.sortedWith(observationOrder),
                            dayRecords.firstOrNull { it.bird.latitude != null && it.bird.longitude != null }?.bird?.latitude,
                            dayRecords.firstOrNull { it.bird.latitude != null && it.bird.longitude != null }?.bird?.longitude,
                        )
                    }
                val daySections = if (loadedDays.isNotEmpty()) persistedDaySections else legacyDaySections
                // Placeholder section so that today always shows up, even without records.
                val todaySection = if (daySections.any { it.date == today }) {
                    emptyList()
                } else {
                    listOf(DaySection(today, emptyList(), isVirtualToday = true))
                }
                // Days are sorted newest first and grouped by month start, so both months and the
                // days within each month come out newest first.
                daySections.plus(todaySection)
                    .sortedByDescending { it.date }
                    .groupBy { DateFormatters.startOfMonth(it.date) }
                    .map { (month, monthDays) ->
                        MonthSection(month, monthDays.sortedByDescending { it.date })
                    }
                    .sortedByDescending { it.date }
            }
            PerformanceTrace.mark("diary.organize.end")
            _monthSections.value = sections
            PerformanceTrace.mark("diary.contentPublished")
            // Starts after publishing because it reads the sections just set.
            resolveMissingLocations(locale)
            if (reset) {
                // The content state only changes on reset; it is LOADED_EMPTY when the only day is
                // the virtual today placeholder.
                _contentState.value = if (
                    sections.any { month -> month.days.any { !it.isVirtualToday } }
                ) {
                    HomeContentState.LOADED_CONTENT
                } else {
                    HomeContentState.LOADED_EMPTY
                }
            }
            _isLoading.value = false
        }
    }

    private fun resolveMissingLocations(locale: Locale) {
        val resolver = locationResolver ?: return
        locationResolutionJob?.cancel()
        locationResolutionJob = viewModelScope.launch {
            // Only days with coordinates but a blank name are resolved, one at a time in list
            // order.
            val missing = _monthSections.value.flatMap { it.days }.filter {
                it.locationName.isNullOrBlank() && it.latitude != null && it.longitude != null
            }
            missing.forEach { day ->
                val locationName = resolver.resolve(day.latitude!!, day.longitude!!, locale)
                if (!locationName.isNullOrBlank()) {
                    // update applies the name to the latest sections, matching by date, so every
                    // day with that date receives it.
                    _monthSections.update { sections ->
                        sections.map { month -> month.copy(days = month.days.map { if (it.date == day.date) it.copy(locationName = locationName) else it }) }
                    }
                }
            }
        }
    }

    fun greeting(locale: Locale = Locale.getDefault()): String = DateFormatters.greeting(locale)
    fun todayLabel(locale: Locale = Locale.getDefault()): String = DateFormatters.todayLabel(locale)

    /**
     * INITIAL_PAGE_SIZE applies to resets and PAGE_SIZE to each following page.
     */
    private companion object { const val PAGE_SIZE = 20; const val INITIAL_PAGE_SIZE = 5 }

    class Factory(
        private val repository: BirdRepository,
    ) : ViewModelProvider.Factory {
        /**
         * Wires the app-wide location cache and the one-shot startup prefetch into each new
         * instance.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return HomeViewModel(
                repository = repository,
                locationResolver = BirdyApp.instance.locationCache,
                startupPage = { BirdyApp.instance.diaryStartupPrefetch.consume() },
            ) as T
        }
    }
}
