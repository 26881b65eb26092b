package com.draritro.birdy.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 端内色板。
 */
object BirdyColors {
    // 通用底色 / 外壳
    val Background = Color(0xFFF0F0EF)      // 底色
    /**
     * CardBackground below aliases this value, so a change here also changes cards and the theme's
     * surfaceVariant.
     */
    val Paper = Color(0xFFFFFDF8)           // 纸色
    /**
     * The color scheme maps surface to Background, so Material surfaces do not use this white.
     */
    val Surface = Color.White
    /** 主文字/正文 */
    val PrimaryText = Color(0xFF4D392D)

    val FunctionalText = Color(0xFF11100E)  // 功能字
    val SecondaryText = Color(0xFF755C47)   // 正文/解读
    val MetadataText = Color(0xFF525C57)    // 元数据字
    val Accent = Color(0xFF6B8FBF)          // 强调色
    val AccentInk = Color(0xFF4E73A6)
    val RecognitionInk = Color(0xFF526A5C)  // 识别卡字
    val RecognitionWash = Color(0xFFE8EDE3) // 识别卡底

    val CardBackground = Paper              // 卡片底 = 纸
    val LiferGold = Color(0xFF8B6828)
    val LiferGoldLight = Color(0xFFF6E7A6)
    val LiferGoldPale = Color(0xFFFFF5DA)
    /**
     * This is PrimaryText's hex at 8% alpha, written out again, so keep the two in step.
     */
    val DividerLight = Color(0xFF4D392D).copy(alpha = 0.08f)
    val Error = Color(0xFFB85042)
    val ProGold = Color(0xFF9B7625)         // PRO 金
    val ProWash = Color(0xFFFFF4D3)         // PRO 金淡底
    val NeutralIcon = Color(0xFF9B918A)     // 中性图标
    /** 浮层后的半透明遮罩(0.28)。 */
    val Scrim = Color(0xFF11100E).copy(alpha = 0.28f)
}
