/*
 * Loads the avatar thumbnail on the IO dispatcher, stores it, then marks avatar loading as
 * finished.
 */
package com.draritro.birdy.ui.profile

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.draritro.birdy.service.UserProfileService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAvatar(
    context: Context,
    avatarBitmap: MutableState<Bitmap?>,
    avatarLoaded: MutableState<Boolean>,
) {
    avatarBitmap.value = withContext(Dispatchers.IO) {
        UserProfileService.loadAvatarThumbnail(context)
    }
    // Set only after the bitmap is assigned, so the flag turns true even when the thumbnail is
    // null.
    avatarLoaded.value = true
}
