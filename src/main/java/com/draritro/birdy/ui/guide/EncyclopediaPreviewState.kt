/*
 * An encyclopedia state a caller can force, which skips the fetch.
 */
package com.draritro.birdy.ui.guide

enum class EncyclopediaPreviewState {
    LOADING,
    FAILURE,
}
