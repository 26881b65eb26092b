/*
 * Persists a newly picked avatar, reloads its thumbnail and publishes the result to the given
 * state for the UI.
 */
package com.draritro.birdy.ui.profile

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.draritro.birdy.service.UserProfileService

internal suspend fun updateAvatar(
    context: Context,
    newBitmap: Bitmap,
    avatarBitmap: MutableState<Bitmap?>,
) {
    // Both calls run in order on the IO dispatcher, so loading starts only after saving returns.
    val thumbnail = withContext(Dispatchers.IO) {
        UserProfileService.saveAvatar(context, newBitmap)
        UserProfileService.loadAvatarThumbnail(context)
    }
    // Fall back to the picked bitmap when no thumbnail could be loaded
    avatarBitmap.value = thumbnail ?: newBitmap
}
