/*
 * Turns a per-entry content-type function into an index lookup over items.
 */
package com.draritro.birdy.ui.lifelist

private class LifeListEntryContentTypeAt(
    private val contentType: (LifeListEntry) -> Any?,
    private val items: List<LifeListEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
