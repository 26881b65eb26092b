/*
 * Keeps the user's chosen region code in private shared preferences and treats blank values as
 * unset.
 */
package com.draritro.birdy.service

import android.content.Context

class BirdingRegionPreference(context: Context) {
    /**
     * Taking the application context means the object does not keep an Activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getSelectedRegionCode(): String? {
        val value = prefs.getString(KEY_REGION_CODE, null)
        // A blank stored string comes back as null, so callers only ever get null or a non-blank
        // code.
        return if (value.isNullOrBlank()) null else value
    }

    fun setSelectedRegionCode(value: String?) {
        // Null or blank input removes the key instead of storing an empty value, and apply writes
        // in the background.
        prefs.edit().also { editor ->
            if (!value.isNullOrBlank()) {
                editor.putString(KEY_REGION_CODE, value)
            } else {
                editor.remove(KEY_REGION_CODE)
            }
        }.apply()
    }

    fun clear() {
        setSelectedRegionCode(null)
    }

    companion object {
        const val PREFS_NAME = "birding_region"
        const val KEY_REGION_CODE = "preferredBirdingAreaCode"
    }
}
