/*
 * Adapts an index-and-item key function into an index-only key lookup over a fixed list.
 */
package com.draritro.birdy.ui.home

private class TimelineItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
