package com.draritro.birdy.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 尺寸 token。
 */
object BirdyDimens {
    /** 贴纸默认尺寸 */
    val StickerSize = 80.dp
    /**
     * Ten dp above StickerSize (90 vs 80). At 3x density that is 270px against 240px.
     */
    val LargeStickerSize = 90.dp
    /** 卡片贴纸尺寸 */
    val CardStickerSize = 38.dp
    /** 缩略图尺寸 */
    val ThumbSize = 42.dp
    /** 导入缩略图尺寸 */
    val ImportThumbSize = 44.dp
    /** 动作钮圆直径 */
    val ActionCircleSize = 64.dp
    /** 主图高度 */
    val MainImageHeight = 280.dp
    /** TabBar 高度 */
    val TabBarHeight = 49.dp
    /** 贴纸描边宽 */
    val StickerBorderWidth = 3.dp
    /** 贴纸阴影半径 */
    val StickerShadowRadius = 4.dp
    /** 纸面横线间距 */
    val PaperLineSpacing = 32.dp
    /** 卡片圆角半径 */
    val CardCornerRadius = 12.dp
    /** 卡片内边距 */
    val CardPadding = 16.dp
}
