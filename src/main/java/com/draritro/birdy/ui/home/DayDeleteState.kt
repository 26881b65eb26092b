/*
 * Marks whether deleting a day is idle, in progress or has failed.
 */
package com.draritro.birdy.ui.home

enum class DayDeleteState {
    IDLE,
    DELETING,
    FAILED
}
