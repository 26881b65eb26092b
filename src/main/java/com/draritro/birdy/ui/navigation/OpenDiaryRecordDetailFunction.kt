/*
 * Wraps the diary record detail navigation action as a (List<Long>) -> Unit callback, passing the
 * ids straight through.
 */
package com.draritro.birdy.ui.navigation

private class OpenDiaryRecordDetailFunction(
    private val actions: BirdyNavigationActions,
) : (List<Long>) -> Unit {
    override fun invoke(recordIds: List<Long>) {
        actions.openDiaryRecordDetail(recordIds)
    }
}
