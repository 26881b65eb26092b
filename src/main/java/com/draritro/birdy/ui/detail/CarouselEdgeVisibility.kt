/*
 * Holds whether a carousel's leading and trailing edges are visible.
 */
package com.draritro.birdy.ui.detail

data class CarouselEdgeVisibility(
    val leading: Boolean,
    val trailing: Boolean
)
