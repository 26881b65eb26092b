package com.draritro.birdy.ui.map

import com.draritro.birdy.ui.home.DaySection

/**
 * `{ null }` for any day section.
 */
internal object NullLocationName : (DaySection) -> Nothing? {
    /**
     * Returns null for every section and never reads the argument.
     */
    override fun invoke(section: DaySection): Nothing? = null
}
