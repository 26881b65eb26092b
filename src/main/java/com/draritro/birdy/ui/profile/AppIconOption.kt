package com.draritro.birdy.ui.profile

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.draritro.birdy.R

/**
 * Launcher icon variants.
 *
 * Each entry owns the stable `activity-alias` class name and the canonical Latin
 * species name that gates its unlock in [AppIconUnlockPolicy].
 */
enum class AppIconOption(
    val aliasClassName: String,
    val canonicalLatinName: String,
    @StringRes val labelRes: Int,
    @DrawableRes val previewRes: Int,
) {
    /**
     * This is the fromAlias fallback, and AppIconUnlockPolicy always unlocks it.
     */
    RED_WHISKERED_BULBUL(
        aliasClassName = "com.draritro.birdy.launcher.BulbulAlias",
        canonicalLatinName = "Pycnonotus jocosus",
        labelRes = R.string.app_icon_bulbul,
        previewRes = R.drawable.app_icon_preview_bulbul,
    ),
    /**
     * Unlocks only once "Alcedo atthis" is among the observed names, compared trimmed and
     * lowercased.
     */
    COMMON_KINGFISHER(
        aliasClassName = "com.draritro.birdy.launcher.KingfisherAlias",
        canonicalLatinName = "Alcedo atthis",
        labelRes = R.string.app_icon_kingfisher,
        previewRes = R.drawable.app_icon_preview_kingfisher,
    );

    /**
     * fromAlias(null) and any unlisted name both return RED_WHISKERED_BULBUL, so lookup never
     * fails.
     */
    companion object {
        /** Unknown or missing aliases fall back to the default bulbul icon. */
        fun fromAlias(aliasClassName: String?): AppIconOption =
            entries.firstOrNull { it.aliasClassName == aliasClassName } ?: RED_WHISKERED_BULBUL
    }
}
