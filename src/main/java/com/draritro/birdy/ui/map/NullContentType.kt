package com.draritro.birdy.ui.map

/**
 * `contentType = { null }` — no content type for any item.
 */
public object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets null as its content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
