package com.draritro.birdy.ui.profile

/**
 * Outcome of a launcher-icon selection attempt.
 */
enum class AppIconSelectionResult {
    /**
     * Also returned when the chosen option is already current.
     */
    SUCCESS,
    LOCKED,
    FAILED,
}
