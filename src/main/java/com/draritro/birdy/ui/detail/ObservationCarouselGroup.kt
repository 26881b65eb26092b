/*
 * Maps a flat photo index to its carousel group and its place inside that group.
 */
package com.draritro.birdy.ui.detail

data class ObservationCarouselGroup(
    val id: String,
    val photoIndices: List<Int>,
)

fun carouselPosition(
    groups: List<ObservationCarouselGroup>,
    photoIndex: Int,
): CarouselPosition? {
    /**
     * The first group that lists the index wins, and no match gives null.
     */
    val groupIndex = groups.indexOfFirst { photoIndex in it.photoIndices }
    if (groupIndex < 0) return null

    val group = groups[groupIndex]
    return CarouselPosition(
        groupIndex,
        group.photoIndices.indexOf(photoIndex),
        group.photoIndices.size,
    )
}
