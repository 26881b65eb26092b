/*
 * Lists three load states: still loading, loaded with nothing, loaded with content.
 */
package com.draritro.birdy.ui.guide

enum class GuideContentState { LOADING, LOADED_EMPTY, LOADED_CONTENT }
