/*
 * Holds the Compose state for the update-install permission flow. request shows a rationale when
 * permission is missing. openSettings marks that the user was sent to settings, and then
 * returnedFromSettings or settingsFailed records the outcome in denied. The setters are private,
 * so only these methods change the three flags.
 */
package com.draritro.birdy.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

class UpdateInstallPermissionState(
    awaitingReturn: Boolean = false,
    showRationale: Boolean = false,
    denied: Boolean = false,
) {
    var awaitingReturn by mutableStateOf(awaitingReturn)
        private set

    var showRationale by mutableStateOf(showRationale)
        private set

    var denied by mutableStateOf(denied)
        private set

    fun request(allowed: Boolean): Boolean {
        // While the app waits for the user to come back from settings, new requests are ignored
        // and report false.
        if (awaitingReturn) return false
        denied = false
        showRationale = !allowed
        return allowed
    }

    fun dismissRationale() {
        showRationale = false
    }

    fun openSettings() {
        showRationale = false
        awaitingReturn = true
    }

    fun settingsFailed() {
        awaitingReturn = false
        denied = true
    }

    fun returnedFromSettings(allowed: Boolean): Boolean {
        // Without a pending openSettings, a return is ignored, so an unrelated resume leaves the
        // flags as they are.
        if (!awaitingReturn) return false
        awaitingReturn = false
        denied = !allowed
        showRationale = false
        return allowed
    }

    companion object {
        /**
         * The save order must match the indices restore reads: awaitingReturn, showRationale,
         * denied.
         */
        val Saver: Saver<UpdateInstallPermissionState, Any> =
            listSaver(
                save = { listOf(it.awaitingReturn, it.showRationale, it.denied) },
                restore = {
                    UpdateInstallPermissionState(
                        awaitingReturn = it[0] as Boolean,
                        showRationale = it[1] as Boolean,
                        denied = it[2] as Boolean,
                    )
                },
            )
    }
}
