/*
 * Content-type function that returns null for every item, giving all items one type.
 */
package com.draritro.birdy.ui.import_

internal val NoContentType: (Any?) -> Any? = { null }
