/*
 * Turns an item-based content-type function into an index-based one through items[index].
 */
package com.draritro.birdy.ui.import_

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
