package com.draritro.birdy.ui.common

/**
 * A page is in exactly one of these four states at a time.
 */
enum class PageLoadState { LOADING, READY, MISSING, ERROR }
