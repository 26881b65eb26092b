/*
 * Saves and restores the guide wall's density, sort and species visibility choices in a private
 * shared preferences file. Each choice is stored as its enum constant's name and matched back by
 * name on read.
 */
package com.draritro.birdy.ui.guide

import android.content.Context

fun readSavedGuideFilters(context: Context): GuideFilterState {
    val preferences = context.getSharedPreferences("guide_preferences", Context.MODE_PRIVATE)
    return GuideFilterState(
        density = GuideWallDensity.entries.firstOrNull {
            // A missing key, or a stored name that no current constant matches, falls back to the
            // default, so renaming a constant quietly resets that choice.
            it.name == preferences.getString("density", null)
        } ?: GuideWallDensity.STANDARD,
        sortMode = GuideWallSortMode.entries.firstOrNull {
            it.name == preferences.getString("sort", null)
        } ?: GuideWallSortMode.ADDED,
        speciesVisibility = GuideSpeciesVisibility.entries.firstOrNull {
            it.name == preferences.getString("species_visibility", null)
        } ?: GuideSpeciesVisibility.RECORDED_AND_RECOMMENDED,
    )
}

/**
 * Writes the wall choices under the keys readSavedGuideFilters reads, so they outlive the
 * view model.
 */
fun saveGuideFilters(context: Context, filters: GuideFilterState) {
    // apply updates the in-memory store at once and writes to disk in the background, so a later
    // read in the same process already sees these values.
    context.getSharedPreferences("guide_preferences", Context.MODE_PRIVATE).edit()
        .putString("density", filters.density.name)
        .putString("sort", filters.sortMode.name)
        .putString("species_visibility", filters.speciesVisibility.name)
        .apply()
}
