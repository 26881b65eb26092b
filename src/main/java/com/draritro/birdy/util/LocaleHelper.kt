package com.draritro.birdy.util

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/** The app's language: the per-app choice (AppCompat's application locales), else the system's. */
object LocaleHelper {

    val currentLocale: Locale
        get() = AppCompatDelegate.getApplicationLocales()[0] ?: Locale.getDefault()

    /** Sets the app's language from a tag ("zh", "en"); a blank tag follows the system again. */
    fun setLanguage(tag: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }
}
