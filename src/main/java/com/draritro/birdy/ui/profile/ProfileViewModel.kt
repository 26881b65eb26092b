/*
 * Works out the birding profile counts from the repository and exposes them as a StateFlow, along
 * with per-field views made by selectState. loadStats reads every stored record on ioDispatcher
 * and keeps only BIRD entries whose displayName the species lookup knows and that are not
 * "Unidentified". It then finds each species' first sighting, counts how many of those fall in the
 * current year and month, and publishes one ProfileStats. loadJob ties repeated calls together:
 * each new load cancels the one before it.
 */
package com.draritro.birdy.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.model.displayName
import com.draritro.birdy.service.SpeciesLookup
import com.draritro.birdy.ui.common.PageLoadState
import com.draritro.birdy.ui.common.selectState
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProfileViewModel(
    private val repository: BirdRepository,
    private val speciesLookup: SpeciesLookup,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {
    /**
     * The only writer of state; each load replaces the whole ProfileStats in one assignment.
     */
    private val _state = MutableStateFlow(ProfileStats())
    val state: StateFlow<ProfileStats> = _state.asStateFlow()
    val totalSpecies = state.selectState { it.totalSpecies }
    val thisYearSpecies = state.selectState { it.thisYearSpecies }
    val thisMonthSpecies = state.selectState { it.thisMonthSpecies }
    val observedCanonicalLatinNames = state.selectState { it.observedCanonicalLatinNames }
    private var loadJob: Job? = null

    fun loadStats() {
        // Cancelling the previous load keeps an older, slower fetch from writing its result over a
        // newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(ioDispatcher) {
            // On a refresh, READY stats stay visible until the new ones arrive; other states are
            // reset to the defaults.
            if (_state.value.loadState != PageLoadState.READY) _state.value = ProfileStats()
            try {
                val allBirds = repository.fetchAll()
                    .filter { bwp ->
                        bwp.bird.speciesCategory == SpeciesCategory.BIRD &&
                            speciesLookup.isKnownSpecies(bwp.displayName) &&
                            bwp.displayName != "Unidentified"
                    }

                // Earliest photo date per distinct species
                val speciesFirstSeen = allBirds
                    .groupBy { it.displayName }
                    .values
                    .map { entries -> entries.minBy { it.bird.photoDate }.bird.photoDate }

                // Kept apart from the species count: names are trimmed, null or blank ones are
                // dropped, and the set removes duplicates.
                val observedCanonicalLatinNames = allBirds.mapNotNull { entry ->
                        entry.bird.latinName?.trim()?.takeIf(String::isNotEmpty)
                    }.toSet()

                // The current year and month are read before the loop, because the loop reuses
                // this Calendar by setting timeInMillis.
                val calendar = Calendar.getInstance()
                val currentYear = calendar.get(Calendar.YEAR)
                val currentMonth = calendar.get(Calendar.MONTH)

                var thisYearCount = 0
                var thisMonthCount = 0
                // Only a species' first sighting counts. A species first photographed last
                // December and again this month adds to totalSpecies only. The month is checked
                // only inside the year match, so thisMonthSpecies never exceeds thisYearSpecies.
                for (firstSeen in speciesFirstSeen) {
                    calendar.timeInMillis = firstSeen
                    val year = calendar.get(Calendar.YEAR)
                    if (year == currentYear) {
                        thisYearCount++
                        if (calendar.get(Calendar.MONTH) == currentMonth) {
                            thisMonthCount++
                        }
                    }
                }

                _state.value = ProfileStats(
                    loadState = PageLoadState.READY,
                    totalSpecies = speciesFirstSeen.size,
                    thisYearSpecies = thisYearCount,
                    thisMonthSpecies = thisMonthCount,
                    observedCanonicalLatinNames = observedCanonicalLatinNames,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed refresh keeps the last READY stats; ERROR is shown only when there was
                // nothing loaded yet.
                if (_state.value.loadState != PageLoadState.READY) {
                    _state.value = ProfileStats(loadState = PageLoadState.ERROR)
                }
            }
        }
    }

    /**
     * create ignores modelClass and always builds a ProfileViewModel, so the unchecked cast only
     * holds when this class is requested.
     */
    class Factory(
        private val repository: BirdRepository,
        private val speciesLookup: SpeciesLookup,
        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ProfileViewModel(repository, speciesLookup, ioDispatcher) as T
    }
}
