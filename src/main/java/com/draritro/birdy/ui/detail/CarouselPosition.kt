/*
 * Locates a carousel item by group index and item index, with an item count.
 */
package com.draritro.birdy.ui.detail

data class CarouselPosition(
    val groupIndex: Int,
    val itemIndex: Int,
    val itemCount: Int
)
