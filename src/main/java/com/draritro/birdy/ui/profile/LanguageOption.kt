package com.draritro.birdy.ui.profile

/**
 * Pairs a language tag with the name shown for it.
 */
internal data class LanguageOption(val tag: String, val displayName: String)

/** Language names are shown in their own language, so each stays readable whatever the UI language. */
internal fun currentLanguageLabel(isChinese: Boolean): String = if (isChinese) "中文" else "English"
