package com.draritro.birdy.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 端内色板。
 */
object BirdyColors {
    // 通用底色 / 外壳
    val background = Color(0xFFF0F0EF)      // 底色
    /**
     * cardBackground below aliases this value, so a change here also changes cards and the theme's
     * surfaceVariant.
     */
    val paper = Color(0xFFFFFDF8)           // 纸色
    /**
     * The color scheme maps surface to background, so Material surfaces do not use this white.
     */
    val surface = Color.White
    /** 主文字/正文 */
    val primaryText = Color(0xFF4D392D)

    val functionalText = Color(0xFF11100E)  // 功能字
    val secondaryText = Color(0xFF755C47)   // 正文/解读
    val metadataText = Color(0xFF525C57)    // 元数据字
    val accent = Color(0xFF6B8FBF)          // 强调色
    val accentInk = Color(0xFF4E73A6)
    /** Text on an accent fill. */
    val onAccent = Color.White
    val recognitionInk = Color(0xFF526A5C)  // 识别卡字
    val recognitionWash = Color(0xFFE8EDE3) // 识别卡底

    val cardBackground = paper              // 卡片底 = 纸
    val liferGold = Color(0xFF8B6828)
    val liferGoldLight = Color(0xFFF6E7A6)
    val liferGoldPale = Color(0xFFFFF5DA)
    /**
     * This is primaryText's hex at 8% alpha, written out again, so keep the two in step.
     */
    val dividerLight = Color(0xFF4D392D).copy(alpha = 0.08f)
    val error = Color(0xFFB85042)
    val proGold = Color(0xFF9B7625)         // PRO 金
    val proWash = Color(0xFFFFF4D3)         // PRO 金淡底
    val neutralIcon = Color(0xFF9B918A)     // 中性图标
    /** 浮层后的半透明遮罩(0.28)。 */
    val scrim = Color(0xFF11100E).copy(alpha = 0.28f)
}
