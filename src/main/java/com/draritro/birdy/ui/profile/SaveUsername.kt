/*
 * Writes the new username into the profile preferences store under USERNAME_KEY, replacing any
 * earlier value.
 */
package com.draritro.birdy.ui.profile

import android.content.Context
import androidx.datastore.preferences.core.edit

internal suspend fun saveUsername(context: Context, newUsername: String) {
    context.profileDataStore.edit { prefs ->
        prefs[USERNAME_KEY] = newUsername
    }
}
