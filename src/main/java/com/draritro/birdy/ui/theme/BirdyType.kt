/*
 * Defines the UI text styles as fixed TextStyle values: serif styles for headings and body,
 * default-family sans styles for labels and metadata, and one monospace style. BirdyTypography
 * maps eight of these onto Material 3 slots. largeTitle, captionFont, sansMicro, mono and eyebrow
 * have no slot there.
 */
package com.draritro.birdy.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 字体档。
 *
 * - 衬线 → 标题与正文档
 * - 无衬线(系统默认)→ Sans 档与 Eyebrow
 */
object BirdyType {
    /**
     * From display down to headline, each heading's line height is its font size plus 4sp: 32/36,
     * 28/32, 22/26 and 18/22.
     */
    val display = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 32.sp, lineHeight = 36.sp)
    val largeTitle = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 28.sp, lineHeight = 32.sp)
    val titleFont = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 26.sp)
    val headline = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp, lineHeight = 22.sp)
    /**
     * Body leading is wider than the headings' gap: 16/22 here, 14/19 in callout.
     */
    val bodyFont = TextStyle(fontFamily = FontFamily.Serif, fontSize = 16.sp, lineHeight = 22.sp)
    val callout = TextStyle(fontFamily = FontFamily.Serif, fontSize = 14.sp, lineHeight = 19.sp)
    val captionFont = TextStyle(fontFamily = FontFamily.Serif, fontSize = 12.sp, lineHeight = 16.sp)

    // 无衬线档
    val sansBody = TextStyle(fontFamily = FontFamily.Default, fontSize = 15.sp, lineHeight = 20.sp)
    /**
     * Same 12/16 metrics as captionFont. Only the family differs.
     */
    val sansMeta = TextStyle(fontFamily = FontFamily.Default, fontSize = 12.sp, lineHeight = 16.sp)
    /**
     * Material labelSmall renders with these 11/14 metrics through BirdyTypography.
     */
    val sansCaption = TextStyle(fontFamily = FontFamily.Default, fontSize = 11.sp, lineHeight = 14.sp)
    /** Badges such as PRO. */
    val sansMicro = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.SemiBold, fontSize = 9.sp, lineHeight = 11.sp)
    /** Latin names. */
    val mono = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp, lineHeight = 16.sp)
    /**
     * Eyebrow's 1.2sp tracking is 10% of its 12sp size, and it is the only style here with letter
     * spacing.
     */
    val eyebrow = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
        letterSpacing = 1.2.sp,
        lineHeight = 15.sp,
    )
}
