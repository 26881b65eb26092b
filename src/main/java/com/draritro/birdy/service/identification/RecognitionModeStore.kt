/*
 * Keeps the chosen recognition mode in shared preferences and mirrors it in a state flow for
 * observers.
 */
package com.draritro.birdy.service.identification

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RecognitionModeStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Declared after prefs because readMode reads it during construction, so the first emitted
     * value is the saved mode.
     */
    private val _mode = MutableStateFlow(readMode())
    val mode: StateFlow<RecognitionMode> = _mode.asStateFlow()

    fun setMode(value: RecognitionMode) {
        // The mode is saved as the lowercase enum name, e.g. ADVANCED becomes "advanced", the form
        // readMode matches.
        prefs.edit().putString(KEY, value.name.lowercase()).apply()
        _mode.value = value
    }

    /**
     * A missing or unrecognised value falls back to STANDARD.
     */
    private fun readMode(): RecognitionMode {
        return when (prefs.getString(KEY, null)) {
            "advanced" -> RecognitionMode.ADVANCED
            else -> RecognitionMode.STANDARD
        }
    }

    private companion object {
        const val PREFS = "recognition_preferences"
        const val KEY = "recognition_mode"
    }
}
