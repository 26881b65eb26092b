/*
 * Wraps the permission state's rationale dismissal as a plain no-argument callback.
 */
package com.draritro.birdy.ui.profile

internal class AppUpdateSheetDismissRationale(
    private val state: UpdateInstallPermissionState
) : () -> Unit {
    override fun invoke() = state.dismissRationale()
}
