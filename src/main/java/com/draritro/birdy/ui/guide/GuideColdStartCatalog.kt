/*
 * Builds a fixed catalog of 25 Latin species names, each tagged with a taxonomy category, and
 * turns the ones a checklist knows into locked guide entries. The list is built once, when the
 * object is first used. lockedItems walks it in order, looks up each Latin name with an exact
 * match, and drops names the checklist lacks. Each hit becomes an item with zero counts, no added
 * date and LOCKED status.
 */
package com.draritro.birdy.ui.guide

import com.draritro.birdy.service.BirdChecklist

object GuideColdStartCatalog {
    /**
     * Order here is songbirds, waders, climbers, ground birds, waterfowl, raptors, and lockedItems
     * keeps this order in its result.
     */
    val species: List<GuideColdStartSpecies> = buildList {
        listOf(
            "Passer montanus",
            "Pycnonotus sinensis",
            "Motacilla alba",
            "Spodiopsar cineraceus",
            "Pica serica",
            "Turdus mandarinus",
            "Acridotheres cristatellus",
            "Lanius schach",
        ).forEach { add(GuideColdStartSpecies(it, GuideTaxonomyCategory.SONGBIRDS)) }
        listOf(
            "Egretta garzetta",
            "Ardea cinerea",
            "Nycticorax nycticorax",
            "Ardeola bacchus",
            "Gallinula chloropus",
        ).forEach { add(GuideColdStartSpecies(it, GuideTaxonomyCategory.WADERS)) }
        listOf(
            "Alcedo atthis",
            "Upupa epops",
            "Dendrocopos major",
            "Yungipicus canicapillus",
        ).forEach { add(GuideColdStartSpecies(it, GuideTaxonomyCategory.CLIMBERS)) }
        listOf(
            "Spilopelia chinensis",
            "Streptopelia orientalis",
            "Cuculus micropterus",
        ).forEach { add(GuideColdStartSpecies(it, GuideTaxonomyCategory.GROUND_BIRDS)) }
        listOf(
            "Tachybaptus ruficollis",
            "Anas platyrhynchos",
        ).forEach { add(GuideColdStartSpecies(it, GuideTaxonomyCategory.WATERFOWL)) }
        listOf(
            "Falco tinnunculus",
            "Buteo japonicus",
            "Falco peregrinus",
        ).forEach { add(GuideColdStartSpecies(it, GuideTaxonomyCategory.RAPTORS)) }
    }

    /**
     * The result can be shorter than species, since names with no exact checklist match are
     * skipped.
     */
    fun lockedItems(checklist: BirdChecklist): List<GuideSpeciesItem> {
        return species.mapNotNull { coldStart ->
            val record = checklist.exactMatch(chineseName = null, englishName = null, latinName = coldStart.latinName) ?: return@mapNotNull null
            GuideSpeciesItem(
                id = record.speciesId?.let { "id:$it" } ?: record.latinName,
                displayName = record.chineseName,
                chineseName = record.chineseName,
                speciesName = record.englishName,
                latinName = record.latinName,
                category = coldStart.category,
                photoCount = 0,
                observationCount = 0,
                addedDate = null,
                // Bundled placeholder image named after the latin name
                representativeAssetId = "asset://bird_guide_images/${record.latinName.replace(' ', '_')}.jpg",
                status = GuideSpeciesStatus.LOCKED,
            )
        }
    }
}
