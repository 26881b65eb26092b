/*
 * Keeps UpdateSavedState in the private "app_updates" SharedPreferences file, one key per field,
 * with all disk work on Dispatchers.IO. load fills any missing key with the record's own defaults,
 * and save writes every field in one synchronous commit.
 */
package com.draritro.birdy.service.update

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdatePreferences(context: Context) : UpdatePersistence {
    /**
     * Holds the application context rather than the one passed in.
     */
    private val context = context.applicationContext

    override suspend fun load() = withContext(Dispatchers.IO) {
        context.getSharedPreferences("app_updates", Context.MODE_PRIVATE).run {
            UpdateSavedState(
                getLong("build", 0),
                getString("response", null),
                getString("locale", "").orEmpty(),
                getLong("checkedAt", 0),
                getStringSet("seen", emptySet()).orEmpty().toSet(),
                getString("downloadRelease", null),
                getLong("downloadId", -1),
            )
        }
    }

    override suspend fun save(value: UpdateSavedState) {
        withContext(Dispatchers.IO) {
            val saved = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE).edit().run {
                putLong("build", value.installedBuild)
                putString("response", value.response)
                putString("locale", value.locale)
                putLong("checkedAt", value.checkedAt)
                putStringSet("seen", value.seen)
                putString("downloadRelease", value.downloadRelease)
                putLong("downloadId", value.downloadId)
                // Unlike apply, commit blocks and returns whether the write succeeded, which the
                // check below needs.
                commit()
            }
            // A failed commit makes save throw IllegalStateException.
            check(saved) { "Check failed." }
        }
    }
}
