/*
 * Builds the state behind the species guide screen. It observes all bird records and guide cover
 * choices from the repository, turns them on a background dispatcher into one snapshot of species
 * groups, taxonomy sections and hero stats, and publishes that snapshot through state flows.
 * Search text, sort mode and filter state are inputs that combine with the stored snapshot to give
 * the displayed groups and visible sections without rebuilding it. A selected item switches the
 * hero area from stats to that species, and each new snapshot looks the selection up again by id.
 * Loading starts in init, which must run after the comparators and the lazy taxonomy map are set
 * up.
 */
package com.draritro.birdy.ui.guide

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.model.BirdWithPhotos
import com.draritro.birdy.model.SpeciesCategory
import com.draritro.birdy.model.displayName
import com.draritro.birdy.model.speciesIdentityKey
import com.draritro.birdy.model.isComplete
import com.draritro.birdy.service.BirdChecklist
import com.draritro.birdy.service.BirdGuide
import com.draritro.birdy.service.BirdGuideEntry
import com.draritro.birdy.service.ChecklistSpecies
import com.draritro.birdy.util.PinyinHelper
import java.util.Calendar
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

/**
 * The checklist may be null, and then no record matches a checklist species, no locked items
 * exist, and taxonomy order is empty. nowProvider is read only by isThisMonth, and
 * computationDispatcher runs snapshot building and the two filtering combines.
 */
class GuideViewModel(
    private val repository: BirdRepository,
    private val guide: BirdGuide,
    private val checklist: BirdChecklist? = null,
    private val nowProvider: () -> Long = System::currentTimeMillis,
    private val computationDispatcher: CoroutineDispatcher = Dispatchers.Default,
    initialFilters: GuideFilterState = GuideFilterState()
) : ViewModel() {

    /**
     * Holds the three results of one build so that applySnapshot can publish them together.
     */
    private data class GuideSnapshot(
        val speciesGroups: List<SpeciesGroup>,
        val sections: List<GuideCategorySection>,
        val stats: GuideHeroStats
    )

    // ── Input States ──
    val searchQuery = MutableStateFlow("")
    /**
     * Drives only displayedGroups; the wall sections use the separate sortMode inside filterState.
     */
    val sortMode = MutableStateFlow(GuideSortMode.RECENT)
    /**
     * The searchText stored here is replaced by searchQuery in visibleSections, so setting it
     * directly has no effect there.
     */
    val filterState = MutableStateFlow(initialFilters)

    // ── Internal States ──
    private val selectedItem = MutableStateFlow<GuideSpeciesItem?>(null)
    /**
     * Only bird-category groups, unfiltered and in stableGroupComparator order; displayedGroups is
     * derived from it.
     */
    private val allSpeciesGroups = MutableStateFlow<List<SpeciesGroup>>(emptyList())
    private val _sections = MutableStateFlow<List<GuideCategorySection>>(emptyList())
    val sections: StateFlow<List<GuideCategorySection>> = _sections.asStateFlow()
    private val _stats = MutableStateFlow(GuideHeroStats())
    val stats: StateFlow<GuideHeroStats> = _stats.asStateFlow()
    /**
     * Stays LOADING until the first applySnapshot.
     */
    private val _contentState = MutableStateFlow(GuideContentState.LOADING)
    val contentState: StateFlow<GuideContentState> = _contentState.asStateFlow()

    // ── Output States ──
    val displayedGroups: StateFlow<List<SpeciesGroup>> = combine(
        allSpeciesGroups, searchQuery, sortMode
    ) { groups, query, sort ->
        sortGroups(filterGroups(groups, query), sort)
    }.flowOn(computationDispatcher).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The copy puts searchQuery into the filters, so searchQuery is the only search text the
     * sections see.
     */
    val visibleSections: StateFlow<List<GuideCategorySection>> = combine(
        _sections, searchQuery, filterState
    ) { sections, search, filters ->
        filterSections(sections, filters.copy(searchText = search))
    }.flowOn(computationDispatcher).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Has no flowOn, so it runs on viewModelScope's dispatcher; it shows stats whenever nothing is
     * selected.
     */
    val heroState: StateFlow<GuideHeroState> = combine(
        selectedItem, _stats
    ) { item, stats ->
        if (item != null) GuideHeroState.Species(item) else GuideHeroState.Stats(stats)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, GuideHeroState.Stats(GuideHeroStats()))

    /**
     * Position of each checklist species keyed by lowercase latin name, for example species A then
     * B gives a→0, b→1; for a repeated latin name associate keeps the later index. It is
     * synchronized because the comparator may first touch it on a computation thread.
     */
    private val taxonomyOrderByLatinName: Map<String, Int> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        checklist?.species.orEmpty()
            .withIndex()
            .associate { (index, item) -> item.latinName.lowercase() to index }
    }

    /**
     * Written in the same withContext block just before buildSnapshot, and read by recordedItem
     * during that build; it is keyed by latin name or display name exactly as recordedItem forms
     * its id.
     */
    private var guideCovers: Map<String, String> = emptyMap()

    /**
     * Any emission from either repository flow rebuilds the whole snapshot off the main thread,
     * and collect applies it on viewModelScope's dispatcher. init already calls this, so each
     * further call starts another collector.
     */
    fun loadSpecies() {
        viewModelScope.launch {
            combine(
                repository.observeAll(),
                repository.observeSpeciesGuideCovers()
            ) { birds, covers ->
                withContext(computationDispatcher) {
                    guideCovers = covers
                    buildSnapshot(birds)
                }
            }.collect { snapshot ->
                applySnapshot(snapshot)
            }
        }
    }

    fun getGuideEntry(speciesGroup: SpeciesGroup): BirdGuideEntry? =
        guide.lookup(speciesGroup.latinName, speciesGroup.chineseName)

    // ── Actions ──
    fun cycleSortMode() { sortMode.value = sortMode.value.next() }

    fun setSearchText(text: String) { searchQuery.value = text }

    /**
     * Adds the category if absent and removes it if present; filterSections treats an empty set as
     * no category filter.
     */
    fun toggleCategory(category: GuideTaxonomyCategory) {
        val current = filterState.value
        filterState.value = current.copy(
            categories = if (category in current.categories) current.categories - category else current.categories + category
        )
    }

    fun setDensity(density: GuideWallDensity) {
        filterState.value = filterState.value.copy(density = density)
    }

    fun setWallSortMode(mode: GuideWallSortMode) {
        filterState.value = filterState.value.copy(sortMode = mode)
    }

    /**
     * Hiding locked species also drops a selected locked item, so the hero cannot show a species
     * that is no longer on the wall.
     */
    fun setSpeciesVisibility(visibility: GuideSpeciesVisibility) {
        filterState.value = filterState.value.copy(speciesVisibility = visibility)
        if (visibility == GuideSpeciesVisibility.RECORDED_ONLY &&
            selectedItem.value?.status == GuideSpeciesStatus.LOCKED
        ) {
            selectedItem.value = null
        }
    }

    /**
     * Resets density and wall sort as well, but leaves sortMode and the selection alone.
     */
    fun clearFilters() {
        searchQuery.value = ""
        filterState.value = GuideFilterState()
    }

    /**
     * Items are compared by id, so a second tap on the same species returns OPEN_DETAILS even
     * after a rebuild has replaced the item object.
     */
    fun select(item: GuideSpeciesItem): GuideWallSelectionResult {
        if (selectedItem.value?.id == item.id) return GuideWallSelectionResult.OPEN_DETAILS
        selectedItem.value = item
        return GuideWallSelectionResult.SELECTED
    }

    fun resetSelection() { selectedItem.value = null }

    // ── Internal Helpers ──
    private fun buildSnapshot(allBirds: List<BirdWithPhotos>): GuideSnapshot {
        // Incomplete records are left out of every output.
        val completeBirds = allBirds
            .filter { it.bird.isComplete }
        // Only bird-category records feed speciesGroups and the hero stats.
        val birdRecords = completeBirds
            .filter { it.bird.speciesCategory == SpeciesCategory.BIRD }

        // Records that match the same checklist species share a key and merge even if their names
        // differ; the display name comes from the first record in repository order.
        val groups = birdRecords
            .groupBy { speciesIdentityKey(it) }
            .map { (_, records) -> makeSpeciesGroup(records.first().displayName, records) }
            .sortedWith(stableGroupComparator)

        // Sections are built from all complete records, not only the bird category
        val recordedItems = completeBirds
            .groupBy { speciesIdentityKey(it) }
            .map { (_, records) ->
                val sorted = records.sortedByDescending { it.bird.photoDate }
                // Sorted newest first so the display name comes from the most recent photo.
                makeSpeciesGroup(sorted.first().displayName, sorted)
            }
            .map(::recordedItem)
        // Uses the checklist latin name when one matched, so locked entries are removed on the
        // same basis.
        val recordedLatins = recordedItems.mapNotNull { it.latinName?.lowercase() }.toSet()
        // Locked items are checklist species with no recorded match; a locked item with no latin
        // name is never removed here.
        val lockedItems = checklist?.let { cl ->
            GuideColdStartCatalog.lockedItems(cl)
                .filterNot { it.latinName?.lowercase() in recordedLatins }
        }.orEmpty()
        // Sections follow GuideTaxonomyCategory.entries order, and categories with no items are
        // dropped. recordedCount is recorded items only; totalCount includes locked ones.
        val sections = (recordedItems + lockedItems)
            .groupBy { it.category }
            .let { byCategory ->
                GuideTaxonomyCategory.entries.mapNotNull { category ->
                    val items = byCategory[category].orEmpty().sortedWith(taxonomyItemComparator)
                    // recordedCount counts only RECORDED items, while totalCount also includes
                    // locked ones.
                    if (items.isEmpty()) null else GuideCategorySection(
                        category = category,
                        recordedCount = items.count { it.status == GuideSpeciesStatus.RECORDED },
                        totalCount = items.size,
                        items = items
                    )
                }
            }

        // Each bird group is paired with its earliest photo date and sorted by it, giving
        // first-seen order: dates 5, 2, 9 sort as 2, 5, 9 and get ranks 1, 2, 3.
        val speciesWithDate = groups.map { group ->
            recordedItem(group) to group.birds.minOf { it.bird.photoDate }
        }.sortedBy { it.second }
        // Counts species whose first photo falls in the current month, not photos taken this
        // month.
        val thisMonth = speciesWithDate.count { (_, date) -> isThisMonth(date) }
        // rank is 1-based. takeLast below keeps the three most recently first-seen
        // species.
        val lifers = speciesWithDate.mapIndexed { index, (item, _) ->
            GuideHeroLifer(
                rank = index + 1,
                displayName = item.displayName,
                representativeAssetId = item.representativeAssetId
            )
        }

        return GuideSnapshot(
            speciesGroups = groups,
            sections = sections,
            stats = GuideHeroStats(
                collectedSpeciesCount = speciesWithDate.size,
                addedThisMonthCount = thisMonth,
                recentLifers = lifers.takeLast(3)
            )
        )
    }

    /**
     * The selection is looked up after the sections are replaced. If its id is gone it becomes
     * null and the hero falls back to stats. The lookup uses unfiltered sections, so an item
     * hidden by filters stays selected.
     */
    private fun applySnapshot(snapshot: GuideSnapshot) {
        allSpeciesGroups.value = snapshot.speciesGroups
        _sections.value = snapshot.sections
        selectedItem.value?.id?.let { id ->
            selectedItem.value = snapshot.sections.flatMap { it.items }.firstOrNull { it.id == id }
        }
        _stats.value = snapshot.stats
        // collectedSpeciesCount counts bird-category groups only, so non-bird records alone still
        // give LOADED_EMPTY even when sections contain them.
        _contentState.value = if (snapshot.stats.collectedSpeciesCount == 0) {
            GuideContentState.LOADED_EMPTY
        } else {
            GuideContentState.LOADED_CONTENT
        }
    }

    /**
     * Names, confidence and source come from the newest record, while the display name is chosen
     * by the caller.
     */
    private fun makeSpeciesGroup(displayName: String, birds: List<BirdWithPhotos>): SpeciesGroup {
        val sortedBirds = birds.sortedByDescending { it.bird.photoDate }
        val first = sortedBirds.first()
        return SpeciesGroup(
            displayName = displayName,
            speciesName = first.bird.speciesName,
            chineseName = first.bird.chineseName,
            latinName = first.bird.latinName,
            confidence = first.bird.confidence,
            identificationSource = first.bird.identificationSource,
            birds = sortedBirds
        )
    }

    /**
     * Checklist names win over record names. The id is the latin name, or the display name if
     * there is none, and the cover lookup uses the same key. addedDate is the earliest photo date.
     */
    private fun recordedItem(group: SpeciesGroup): GuideSpeciesItem {
        val checklistSpecies = checklistMatch(group)
        val latinName = checklistSpecies?.latinName ?: group.latinName
        return GuideSpeciesItem(
            id = latinName ?: group.displayName,
            displayName = group.displayName,
            speciesName = checklistSpecies?.englishName ?: group.speciesName,
            chineseName = checklistSpecies?.chineseName ?: group.chineseName,
            latinName = latinName,
            category = GuideTaxonomyCategory.category(checklistSpecies),
            photoCount = group.photoCount,
            observationCount = group.observationCount,
            addedDate = group.birds.minOfOrNull { it.bird.photoDate },
            representativeAssetId = guideCovers[latinName ?: group.displayName] ?: group.representativeAssetId,
            status = GuideSpeciesStatus.RECORDED,
            speciesGroup = group
        )
    }

    /**
     * A checklist match gives a "latin:" key with the lowercase checklist latin name; otherwise
     * the record's own speciesIdentityKey is used.
     */
    private fun speciesIdentityKey(bird: BirdWithPhotos): String {
        val checklistSpecies = checklistMatch(bird)
        return if (checklistSpecies != null) {
            "latin:${checklistSpecies.latinName.lowercase()}"
        } else {
            bird.bird.speciesIdentityKey
        }
    }

    /**
     * Tries all three record names first and falls back to the display name alone.
     */
    private fun checklistMatch(bird: BirdWithPhotos): ChecklistSpecies? =
        checklist?.exactMatch(bird.bird.chineseName, bird.bird.speciesName, bird.bird.latinName)
            ?: checklist?.exactMatch(bird.displayName)

    private fun checklistMatch(group: SpeciesGroup): ChecklistSpecies? =
        checklist?.exactMatch(group.chineseName, group.speciesName, group.latinName)
            ?: checklist?.exactMatch(group.displayName)

    /**
     * Keeps a section only if its category is selected or no category is selected. Items are kept
     * by visibility and by a lowercase substring match on any name, without the pinyin matching of
     * filterGroups. Counts are recomputed over the kept items, and emptied sections are dropped.
     */
    private fun filterSections(
        sections: List<GuideCategorySection>,
        filters: GuideFilterState
    ): List<GuideCategorySection> {
        val query = filters.searchText.trim().lowercase()
        return sections.mapNotNull { section ->
            if (section.category !in filters.categories && filters.categories.isNotEmpty()) {
                return@mapNotNull null
            }
            val filteredItems = section.items
                .filter { item ->
                    (filters.speciesVisibility == GuideSpeciesVisibility.RECORDED_AND_RECOMMENDED ||
                        item.status == GuideSpeciesStatus.RECORDED) &&
                    (query.isEmpty() || listOfNotNull(
                        item.displayName,
                        item.speciesName,
                        item.chineseName,
                        item.latinName
                    ).any { it.lowercase().contains(query) })
                }
                .let { items ->
                    when (filters.sortMode) {
                        GuideWallSortMode.TAXONOMY -> items.sortedWith(taxonomyItemComparator)
                        // Newest first; items with no addedDate, such as locked ones, sort last
                        // through MIN_VALUE, and ties follow taxonomy order.
                        GuideWallSortMode.ADDED -> items.sortedWith(
                            compareByDescending<GuideSpeciesItem> { it.addedDate ?: Long.MIN_VALUE }
                                .then(taxonomyItemComparator)
                        )
                        GuideWallSortMode.COUNT -> items.sortedWith(
                            compareByDescending<GuideSpeciesItem> { it.photoCount }
                                .then(taxonomyItemComparator)
                        )
                    }
                }
            if (filteredItems.isEmpty()) null else section.copy(
                recordedCount = filteredItems.count { it.status == GuideSpeciesStatus.RECORDED },
                totalCount = filteredItems.size,
                items = filteredItems
            )
        }
    }

    /**
     * A blank query returns the list unchanged. Pinyin output is compared against the lowercased
     * query as returned, and initials must match from the start.
     */
    private fun filterGroups(groups: List<SpeciesGroup>, query: String): List<SpeciesGroup> {
        val normalizedQuery = query.trim()
        if (normalizedQuery.isEmpty()) {
            return groups
        }
        val lowercaseQuery = normalizedQuery.lowercase()
        return groups.filter { group ->
            group.displayName.lowercase().contains(lowercaseQuery) ||
                group.speciesName.lowercase().contains(lowercaseQuery) ||
                group.chineseName?.lowercase()?.contains(lowercaseQuery) == true ||
                group.latinName?.lowercase()?.contains(lowercaseQuery) == true ||
                PinyinHelper.pinyinFull(group.displayName).contains(lowercaseQuery) ||
                PinyinHelper.pinyinInitials(group.displayName).startsWith(lowercaseQuery)
        }
    }

    /**
     * Kotlin sorts are stable, so ties keep the stableGroupComparator order set in buildSnapshot.
     * NAME uses String's natural order, which is case-sensitive.
     */
    private fun sortGroups(groups: List<SpeciesGroup>, sort: GuideSortMode): List<SpeciesGroup> = when (sort) {
        GuideSortMode.RECENT -> groups.sortedByDescending { it.mostRecentDate }
        GuideSortMode.NAME -> groups.sortedBy { it.displayName }
        GuideSortMode.COUNT -> groups.sortedByDescending { it.photoCount }
    }

    /**
     * Both calendars use the default time zone, and the year must match as well, so the same month
     * last year does not count.
     */
    private fun isThisMonth(timestamp: Long): Boolean {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = nowProvider()
        val albumCalendar = Calendar.getInstance()
        albumCalendar.timeInMillis = timestamp
        return calendar.get(Calendar.YEAR) == albumCalendar.get(Calendar.YEAR) &&
            calendar.get(Calendar.MONTH) == albumCalendar.get(Calendar.MONTH)
    }

    /**
     * A null latin name compares as empty and so comes first among equal display names.
     */
    private val stableGroupComparator =
        compareBy<SpeciesGroup> { it.displayName }
            .thenBy { it.latinName.orEmpty() }

    /**
     * Species missing from the checklist, or with no latin name, get MAX_VALUE and follow all
     * listed ones; for example order 3 against a missing one puts the order-3 item first. Ties
     * fall back to display name, then id.
     */
    private val taxonomyItemComparator = Comparator<GuideSpeciesItem> { left, right ->
        val leftOrder = left.latinName?.lowercase()?.let(taxonomyOrderByLatinName::get) ?: Int.MAX_VALUE
        val rightOrder = right.latinName?.lowercase()?.let(taxonomyOrderByLatinName::get) ?: Int.MAX_VALUE
        when {
            leftOrder != rightOrder -> leftOrder.compareTo(rightOrder)
            left.displayName != right.displayName -> left.displayName.compareTo(right.displayName)
            else -> left.id.compareTo(right.id)
        }
    }

    // After every property above: the first load may build a snapshot on another thread before the
    // constructor returns, and it reads the comparators.
    init {
        loadSpecies()
    }

    /**
     * Passes only four arguments, so nowProvider and computationDispatcher keep their defaults.
     */
    class Factory(
        private val repository: BirdRepository,
        private val guide: BirdGuide,
        private val checklist: BirdChecklist? = null,
        private val initialFilters: GuideFilterState = GuideFilterState()
    ) : ViewModelProvider.Factory {
        /**
         * Always builds a GuideViewModel, whatever modelClass is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            GuideViewModel(
                repository,
                guide,
                checklist,
                initialFilters = initialFilters
            ) as T
    }
}
