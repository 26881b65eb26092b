package com.draritro.birdy.ui.profile

/**
 * Pairs a language tag with the name shown for it.
 */
private data class LanguageOption(val tag: String, val displayName: String)
