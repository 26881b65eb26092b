/*
 * Adapts an item-based content-type function into an index-based lookup over the list.
 */
package com.draritro.birdy.ui.home

class HomeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
