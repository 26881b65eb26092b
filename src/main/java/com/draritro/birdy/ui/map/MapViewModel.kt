/*
 * Holds the map screen's state: loadBirds fetches all records and groups them by start of day into
 * sections ordered oldest to newest, keeping only days with at least one GPS record. filteredBirds
 * combines the GPS records, the sections, the selected index and the day filter. Day selection
 * clamps the index and recentres the map on that day. loadAllDayLocations reads the current
 * sections, so it only finds days after loadBirds has finished.
 */
package com.draritro.birdy.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.mapLatitude
import com.draritro.birdy.model.mapLongitude
import com.draritro.birdy.service.location.LocationResolver
import com.draritro.birdy.ui.home.DaySection
import com.draritro.birdy.util.DateFormatters
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 地图页面 ViewModel。
 *
 * 负责将拾光记录按有 GPS 坐标和选定日期进行过滤，同时维护当前选定的日期索引。
 */
class MapViewModel(
    private val repository: BirdRepository,
    private val locationResolver: LocationResolver? = null,
    private val computationDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {

    /**
     * Set by loadBirds to the GPS records only, so the unfiltered branch of filteredBirds still
     * shows only mappable entries.
     */
    private val _allBirds = MutableStateFlow<List<BirdWithPhotos>>(emptyList())
    private val _daySections = MutableStateFlow<List<DaySection>>(emptyList())

    /** 当前所有可筛选的日期分组。 */
    val daySections: StateFlow<List<DaySection>> = _daySections.asStateFlow()

    /** 当前选中的日期索引。 */
    val selectedDayIndex = MutableStateFlow(0)

    /** 是否只显示当前选中日期的发现。 */
    val showOnlySelectedDay = MutableStateFlow(true)

    /**
     * Keyed by a section's start-of-day date, the same key used by locationName.
     */
    private val _dayLocationNames = MutableStateFlow<Map<Long, String>>(emptyMap())

    /** 每个日期 section 对应的位置名称。 */
    val dayLocationNames: StateFlow<Map<Long, String>> = _dayLocationNames.asStateFlow()

    /** 过滤后的鸟类列表：应用日期 + GPS 筛选。 */
    val filteredBirds: StateFlow<List<BirdWithPhotos>> = combine(
        _allBirds,
        selectedDayIndex,
        showOnlySelectedDay,
        _daySections,
    ) { all, dayIdx, onlyDay, sections ->
        if (onlyDay && sections.isNotEmpty()) {
            // 只显示该日期 + 有 GPS 的记录
            sections.getOrNull(dayIdx)?.birds
                ?.filter { it.mapLatitude != null && it.mapLongitude != null }
                ?: emptyList()
        } else {
            // 显示全部有 GPS 的记录
            all
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Stays at the companion defaults until centerOnDay finds a day whose first record has
     * coordinates.
     */
    val centerLat = MutableStateFlow(DEFAULT_LAT)
    val centerLng = MutableStateFlow(DEFAULT_LNG)

    fun loadBirds() {
        viewModelScope.launch {
            val allBirds = repository.fetchAll()
            val gpsBirds = allBirds.filter { birdWithPhotos ->
                birdWithPhotos.mapLatitude != null && birdWithPhotos.mapLongitude != null
            }
            // The selected date is read before the sections are replaced, so the selection stays
            // on that day. For example, if index 2 was selected and an earlier day is added, the
            // same date moves to index 3.
            val previousDate = _daySections.value
                .getOrNull(selectedDayIndex.value)
                ?.date
            // Sections still contain records without GPS if their day has any GPS record, which is
            // why filteredBirds filters again.
            val sections = withContext(computationDispatcher) {
                allBirds
                    .groupBy { bird -> DateFormatters.startOfDay(bird.bird.photoDate) }
                    .filterValues { group ->
                        group.any { it.mapLatitude != null && it.mapLongitude != null }
                    }
                    .map { (date, birds) -> DaySection(date, birds.sortedByDescending { it.bird.photoDate }) }
                    .sortedBy { it.date }
            }
            _allBirds.value = gpsBirds
            _daySections.value = sections
            if (previousDate != null) {
                val previousSectionIndex = sections.indexOfFirst { it.date == previousDate }
                selectedDayIndex.value = if (previousSectionIndex >= 0) {
                    previousSectionIndex
                } else {
                    // When the previous day disappeared, the newest day, which is the last index,
                    // is selected; with no sections this gives 0.
                    kotlin.math.max(sections.size - 1, 0)
                }
            } else {
                // 默认选中最新日期
                selectedDayIndex.value = kotlin.math.max(sections.size - 1, 0)
            }
            centerOnDay(selectedDayIndex.value)
        }
    }

    fun selectDay(index: Int) {
        // With 3 sections, index 5 becomes 2 and -1 becomes 0; with no sections every index
        // becomes 0.
        selectedDayIndex.value = index.coerceIn(0, kotlin.math.max(0, _daySections.value.size - 1))
        centerOnDay(selectedDayIndex.value)
    }

    fun selectPreviousDay() {
        selectDay(selectedDayIndex.value - 1)
    }

    fun selectNextDay() {
        selectDay(selectedDayIndex.value + 1)
    }

    fun toggleTodayFilter() {
        showOnlySelectedDay.value = !showOnlySelectedDay.value
    }

    /**
     * Returns null until loadAllDayLocations has stored a non-blank name for that date.
     */
    fun locationName(section: DaySection): String? = _dayLocationNames.value[section.date]

    /**
     * 预加载所有日期 section 的位置名称。
     */
    suspend fun loadAllDayLocations(locale: Locale = Locale.getDefault()) {
        // Without a resolver, no names are loaded and locationName keeps returning null.
        val resolver = locationResolver ?: return
        // 倒序：最新的优先加载
        for (section in _daySections.value.asReversed()) {
            // Dates already named are skipped, so calling this again only resolves the missing
            // days.
            if (_dayLocationNames.value.containsKey(section.date)) continue
            val photo = section.birds.firstOrNull { it.mapLatitude != null && it.mapLongitude != null } ?: continue
            val lat = photo.mapLatitude ?: continue
            val lng = photo.mapLongitude ?: continue
            // lookup is tried first, and resolve is called only when lookup gives null.
            val name = resolver.lookup(lat, lng, locale)
                ?: resolver.resolve(lat, lng, locale)
            if (!name.isNullOrBlank()) {
                // A new map is assigned instead of changing the old one, so the StateFlow sees a
                // new value and emits it.
                _dayLocationNames.value = _dayLocationNames.value + (section.date to name)
            }
        }
    }

    private fun centerOnDay(index: Int) {
        val section = _daySections.value.getOrNull(index) ?: return
        // Only the day's newest record is used; if it has no coordinates, the centre stays
        // unchanged even when other records that day have them.
        val first = section.birds.firstOrNull() ?: return
        val lat = first.mapLatitude ?: return
        val lng = first.mapLongitude ?: return
        centerLat.value = lat
        centerLng.value = lng
    }

    /**
     * Read once from the current value, so it does not update observers when the records change.
     */
    val hasBirds: Boolean get() = _allBirds.value.isNotEmpty()

    companion object {
        // 北京市
        const val DEFAULT_LAT = 39.9
        const val DEFAULT_LNG = 116.4
    }

    class Factory(
        private val repository: BirdRepository,
        private val locationResolver: LocationResolver? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored and the view model always gets Dispatchers.Default for its
            // computation dispatcher.
            return MapViewModel(repository, locationResolver) as T
        }
    }
}
