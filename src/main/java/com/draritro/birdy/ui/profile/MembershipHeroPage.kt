/*
 * Describes one membership hero page: a string-resource title, two text lines, a poster drawable
 * and an optional raw video.
 */
package com.draritro.birdy.ui.profile

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes

internal data class MembershipHeroPage(
    @param:StringRes val titleRes: Int,
    val eyebrow: String,
    val detail: String,
    @param:DrawableRes val posterRes: Int,
    @param:RawRes val videoRes: Int? = null,
)
