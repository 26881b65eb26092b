/*
 * Maps a list index to its entry's key through the given function.
 */
package com.draritro.birdy.ui.lifelist

private class LifeListEntryKeyAt(
    private val key: (LifeListEntry) -> Any,
    private val items: List<LifeListEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
