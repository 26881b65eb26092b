/*
 * Separates a load still running from a finished one, empty or not.
 */
package com.draritro.birdy.ui.lifelist

enum class LifeListContentState {
    LOADING,
    LOADED_EMPTY,
    LOADED_CONTENT
}
