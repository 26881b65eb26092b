package com.draritro.birdy.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The broad catch is deliberate: any DataStore read error falls back instead of crashing.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun loadUsername(context: Context, username: MutableState<String?>) {
    try {
        // Only the first emission is read, so later name changes are not picked up.
        username.value = context.profileDataStore.data
            .map { it[USERNAME_KEY] ?: "New Birder" }
            .first()
    } catch (e: CancellationException) {
        // Cancellation must propagate.
        throw e
    } catch (e: Exception) {
        // Any other read failure keeps the current name, falling back to the default.
        username.value = username.value ?: "New Birder"
    }
}
