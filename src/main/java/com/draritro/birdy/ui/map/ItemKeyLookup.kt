/*
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package com.draritro.birdy.ui.map

/**
 * `key = { key(items[it]) }`.
 */
public class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
