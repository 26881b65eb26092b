/*
 * Turns a per-item content type function into a lookup by index over a fixed list.
 */
package com.draritro.birdy.ui.map

/**
 * `contentType = { contentType(items[it]) }`.
 */
public class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
