/*
 * Wraps the import navigation action as a no-argument callback.
 */
package com.draritro.birdy.ui.navigation

private class OpenImportFunction(
    private val actions: BirdyNavigationActions,
) : () -> Unit {
    override fun invoke() {
        actions.openImport()
    }
}
