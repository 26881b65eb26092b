/*
 * Turns the repository's stream of birds into life-list screen state. loadEntries collects that
 * stream, and for each emission buildUiState runs on the computation dispatcher and its result
 * goes into the state flow the UI reads. buildUiState keeps complete, checklist-matched bird
 * sightings and collapses them to one entry per species at its earliest photo date. It then
 * buckets those entries into month sections and counts the first sightings from this year and this
 * month. resolveMissingLocations fills the resolver's cache for coordinates that have no name yet,
 * then rebuilds the state.
 */
package com.draritro.birdy.ui.lifelist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.model.displayName
import com.draritro.birdy.model.firstAssetIdentifier
import com.draritro.birdy.model.locationName
import com.draritro.birdy.model.isComplete
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.service.BirdChecklist
import com.draritro.birdy.service.location.LocationResolver
import com.draritro.birdy.util.DateFormatters
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import java.util.Calendar
import java.util.Locale

class LifeListViewModel(
    private val repository: BirdRepository,
    private val checklist: BirdChecklist,
    private val computationDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val locationResolver: LocationResolver? = null
) : ViewModel() {

    /**
     * Holds the collection started by loadEntries; while it is non-null, later calls return at
     * once, so the stream is collected a single time.
     */
    private var entriesObservationJob: Job? = null

    private val _uiState = MutableStateFlow(LifeListUiState())
    val uiState: StateFlow<LifeListUiState> = _uiState.asStateFlow()

    fun loadEntries() {
        if (entriesObservationJob != null) return

        entriesObservationJob = viewModelScope.launch {
            // collectLatest cancels a state build still running when a newer list arrives, so a
            // stale list cannot overwrite a newer one.
            repository.observeAll().collectLatest { allBirds ->
                _uiState.value = withContext(computationDispatcher) {
                    buildUiState(allBirds)
                }
            }
        }
    }

    /**
     * Does nothing without a resolver. Otherwise it resolves each coordinate pair that lacks a
     * cached non-blank name, then rebuilds state from the same list.
     */
    private suspend fun resolveMissingLocations(allBirds: List<BirdWithPhotos>) {
        val resolver = locationResolver ?: return
        val locale = Locale.getDefault()

        val uncachedCoordinates = allBirds
            .mapNotNull { birdWithPhotos ->
                val latitude = birdWithPhotos.bird.latitude
                val longitude = birdWithPhotos.bird.longitude
                if (latitude == null || longitude == null) return@mapNotNull null
                // A pair is kept when lookup returns null or blank. distinct then stops sightings
                // at the same point from being resolved twice.
                if (resolver.lookup(latitude, longitude, locale).isNullOrBlank()) latitude to longitude else null
            }
            .distinct()

        uncachedCoordinates.forEach { (latitude, longitude) ->
            resolver.resolve(latitude, longitude, locale)
        }
        // The rebuild runs after every resolve has finished, and it runs even when no pair needed
        // resolving.
        _uiState.value = withContext(computationDispatcher) {
            buildUiState(allBirds)
        }
    }

    private fun buildUiState(allBirds: List<BirdWithPhotos>): LifeListUiState {
        val locale = Locale.getDefault()
        val entries = allBirds
            .filter { it.bird.isComplete && it.bird.speciesCategory == SpeciesCategory.BIRD && it.displayName != "Unidentified" }
            .mapNotNull { birdWithPhotos ->
                val species = checklist.exactMatch(
                    chineseName = birdWithPhotos.bird.chineseName,
                    englishName = birdWithPhotos.bird.speciesName,
                    latinName = birdWithPhotos.bird.latinName
                )
                // The key is the checklist's Latin name, lowercased, so sightings recorded under
                // the Chinese, English or Latin name of one species share a group. Sightings with
                // no exact checklist match are dropped.
                if (species != null) "latin:${species.latinName.lowercase()}" to birdWithPhotos else null
            }
            .groupBy(keySelector = { it.first }) { it.second }
            .map { (_, sightings) ->
                val earliest = sightings.minBy { it.bird.photoDate }
                LifeListEntry(
                    displayName = earliest.bird.displayName(locale),
                    latinName = earliest.bird.latinName,
                    firstSeenAt = earliest.bird.photoDate,
                    representativeAssetId = earliest.firstAssetIdentifier,
                    locationName = earliest.locationName
                )
            }
            .sortedByDescending { it.firstSeenAt }

        // Sections are keyed by the start of each entry's month and ordered newest month first,
        // with the entries inside also newest first.
        val sections = entries.groupBy { DateFormatters.startOfMonth(it.firstSeenAt) }
            .map { (date, sectionEntries) ->
                LifeMonthSection(date = date, entries = sectionEntries.sortedByDescending { it.firstSeenAt })
            }
            .sortedByDescending { it.date }

        // The current year and month are read before the loops below reuse this Calendar to decode
        // each entry's timestamp.
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH)

        val yearCount = entries.count { entry ->
            calendar.timeInMillis = entry.firstSeenAt
            calendar.get(Calendar.YEAR) == currentYear
        }

        // The year is checked too, so a first sighting in this month of last year is not counted.
        val monthCount = entries.count { entry ->
            calendar.timeInMillis = entry.firstSeenAt
            calendar.get(Calendar.YEAR) == currentYear &&
                calendar.get(Calendar.MONTH) == currentMonth
        }

        // If nothing survives filtering, the empty state is shown even when the repository holds
        // birds.
        val contentState = if (entries.isEmpty()) {
            LifeListContentState.LOADED_EMPTY
        } else {
            LifeListContentState.LOADED_CONTENT
        }

        return LifeListUiState(
            contentState = contentState,
            monthSections = sections,
            totalCount = entries.size,
            thisYearCount = yearCount,
            thisMonthCount = monthCount
        )
    }

    class Factory(
        private val repository: BirdRepository,
        private val checklist: BirdChecklist
    ) : ViewModelProvider.Factory {
        /**
         * Uses the default computation dispatcher and passes the app's location cache as the
         * resolver.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return LifeListViewModel(
                repository,
                checklist,
                locationResolver = BirdyApp.instance.locationCache
            ) as T
        }
    }
}
