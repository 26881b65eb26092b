/*
 * Holds one species' encyclopedia entry. Sections use a LinkedHashMap so their text keeps its
 * insertion order, and the image may be absent.
 */
package com.draritro.birdy.service.backend

import java.util.LinkedHashMap

data class BirdEncyclopediaEntry(
    val speciesId: Int,
    val names: EncyclopediaNames,
    val taxonomy: EncyclopediaTaxonomy,
    val iucnStatus: String?,
    val authority: String?,
    val sections: LinkedHashMap<String, String>,
    val source: EncyclopediaSource,
    val image: EncyclopediaImage?,
)
