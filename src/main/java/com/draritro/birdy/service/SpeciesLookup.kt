package com.draritro.birdy.service

/**
 * Single-method interface, so a lambda can implement the species check.
 */
fun interface SpeciesLookup {
    fun isKnownSpecies(displayName: String): Boolean
}
