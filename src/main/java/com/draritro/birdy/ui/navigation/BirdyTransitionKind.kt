package com.draritro.birdy.ui.navigation

/** Kinds of navigation transitions. */
enum class BirdyTransitionKind {
    /**
     * NONE is declared first, so its ordinal is 0.
     */
    NONE,
    HIERARCHICAL_FORWARD,
    HIERARCHICAL_BACKWARD,
    MODAL_ENTER,
    MODAL_EXIT,
}
