/*
 * Guide sort orders; next() cycles RECENT, NAME, COUNT, then wraps back to RECENT.
 */
package com.draritro.birdy.ui.guide

enum class GuideSortMode {
    RECENT,
    NAME,
    COUNT;

    fun next(): GuideSortMode = entries[(ordinal + 1) % entries.size]
}
