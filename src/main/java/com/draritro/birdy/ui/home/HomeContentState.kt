/*
 * Home screen content phases: not started, loading, loaded empty, or loaded with entries.
 */
package com.draritro.birdy.ui.home

enum class HomeContentState {
    UNINITIALIZED,
    LOADING,
    LOADED_EMPTY,
    LOADED_CONTENT
}
