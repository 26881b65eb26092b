/*
 * Wraps the record editor navigation action as a (Long) -> Unit callback taking one record id.
 */
package com.draritro.birdy.ui.navigation

private class OpenRecordEditorFunction(
    private val actions: BirdyNavigationActions,
) : (Long) -> Unit {
    override fun invoke(recordId: Long) {
        actions.openRecordEditor(recordId)
    }
}
