/*
 * Holds the location editor's flags for loading, overriding, saving and failure, plus the edited
 * text.
 */
package com.draritro.birdy.ui.detail

data class LocationEditorState(
    val ready: Boolean = false,
    val text: String = "",
    val overridden: Boolean = false,
    val saving: Boolean = false,
    val failed: Boolean = false
)
