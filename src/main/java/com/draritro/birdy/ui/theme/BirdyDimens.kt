package com.draritro.birdy.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 尺寸 token。
 */
object BirdyDimens {
    /** 贴纸默认尺寸 */
    val stickerSize = 80.dp
    /**
     * Ten dp above stickerSize (90 vs 80). At 3x density that is 270px against 240px.
     */
    val largeStickerSize = 90.dp
    /** 卡片贴纸尺寸 */
    val cardStickerSize = 38.dp
    /** 缩略图尺寸 */
    val thumbSize = 42.dp
    /** 导入缩略图尺寸 */
    val importThumbSize = 44.dp
    /** 动作钮圆直径 */
    val actionCircleSize = 64.dp
    /** 主图高度 */
    val mainImageHeight = 280.dp
    /** TabBar 高度 */
    val tabBarHeight = 49.dp
    /** 贴纸描边宽 */
    val stickerBorderWidth = 3.dp
    /** 贴纸阴影半径 */
    val stickerShadowRadius = 4.dp
    /** 纸面横线间距 */
    val paperLineSpacing = 32.dp
    /** 卡片圆角半径 */
    val cardCornerRadius = 12.dp
    /** 卡片内边距 */
    val cardPadding = 16.dp
}
