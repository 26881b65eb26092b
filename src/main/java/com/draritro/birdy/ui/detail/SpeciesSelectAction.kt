/*
 * Builds a no-argument callback that passes the given species to onSelectSpecies when invoked.
 */
package com.draritro.birdy.ui.detail

import com.draritro.birdy.service.ChecklistSpecies

private fun speciesSelectAction(
    onSelectSpecies: (ChecklistSpecies) -> Unit,
    species: ChecklistSpecies
): () -> Unit {
    return { onSelectSpecies(species) }
}
