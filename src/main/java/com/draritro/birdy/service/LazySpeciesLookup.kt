package com.draritro.birdy.service

/**
 * Defers building the real lookup until the first isKnownSpecies call, then reuses that one
 * instance from any thread.
 */
class LazySpeciesLookup(createDelegate: () -> SpeciesLookup) : SpeciesLookup {
    private val delegate by lazy(LazyThreadSafetyMode.SYNCHRONIZED, createDelegate)

    override fun isKnownSpecies(displayName: String): Boolean =
        delegate.isKnownSpecies(displayName)
}
