package com.draritro.birdy.ui.navigation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/** Keeps navigation-retained tab contents at or below the owner's lifecycle. */
internal class TabLifecycleOwner : LifecycleOwner {
    val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
    var active = false

    /** Follows the parent lifecycle, capping inactive tabs at [Lifecycle.State.STARTED]. */
    fun sync(parent: Lifecycle.State) {
        // Inactive tabs stop at STARTED and never reach RESUMED. Below STARTED the parent state
        // passes through, so CREATED stays CREATED.
        registry.currentState = if (!active && parent >= Lifecycle.State.STARTED) {
            Lifecycle.State.STARTED
        } else {
            parent
        }
    }
}
