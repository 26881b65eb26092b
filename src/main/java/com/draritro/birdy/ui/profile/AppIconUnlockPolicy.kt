package com.draritro.birdy.ui.profile

import java.util.Locale

/**
 * Pure-function unlock gate for launcher icons.
 *
 * Unlock state is derived from a [Set] of canonical Latin species names, compared
 * after trimming and lowercasing. The default [AppIconOption.RED_WHISKERED_BULBUL]
 * is always unlocked; every other option needs its [AppIconOption.canonicalLatinName]
 * among the observed names.
 */
class AppIconUnlockPolicy(observedCanonicalLatinNames: Set<String>) {

    /**
     * Normalized once at construction, so " Alcedo Atthis " becomes "alcedo atthis" and duplicates
     * collapse.
     */
    private val observedNames: Set<String> = observedCanonicalLatinNames
        .mapTo(linkedSetOf()) { normalizeLatinName(it) }

    fun isUnlocked(option: AppIconOption): Boolean =
        option == AppIconOption.RED_WHISKERED_BULBUL ||
            observedNames.contains(normalizeLatinName(option.canonicalLatinName))

    private companion object {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        fun normalizeLatinName(value: String): String = value.trim().lowercase(Locale.ROOT)
    }
}
