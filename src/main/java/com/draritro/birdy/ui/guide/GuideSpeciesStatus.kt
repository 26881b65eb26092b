/*
 * Whether a guide species has been recorded or is still locked.
 */
package com.draritro.birdy.ui.guide

enum class GuideSpeciesStatus {
    RECORDED,
    LOCKED
}
