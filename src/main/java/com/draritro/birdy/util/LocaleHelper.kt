package com.draritro.birdy.util

import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/** The app's language: the per-app choice (AppCompat's application locales), else the system's. */
object LocaleHelper {

    val currentLocale: Locale
        get() = AppCompatDelegate.getApplicationLocales()[0] ?: Locale.getDefault()
}
