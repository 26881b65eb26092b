/*
 * Groups life-list entries under one date value, held as a Long.
 */
package com.draritro.birdy.ui.lifelist

data class LifeMonthSection(
    val date: Long,
    val entries: List<LifeListEntry>,
)
