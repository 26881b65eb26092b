/*
 * Classifies a species as a bird, something else, or unknown.
 */
package com.draritro.birdy.model

enum class SpeciesCategory {
    BIRD,
    OTHER,
    UNKNOWN
}
