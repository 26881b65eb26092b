/*
 * Builds the app's Material 3 theme from the BirdyColors palette and BirdyTypography. It also
 * supplies an overscroll glow color above the content. Composables that read MaterialTheme or the
 * overscroll local get these values only when they sit inside BirdyTheme.
 */
package com.draritro.birdy.ui.theme

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.OverscrollConfiguration
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Surface is mapped to background rather than BirdyColors.surface, so Material surfaces share the
 * page tone. Roles not listed here keep lightColorScheme defaults.
 */
private val BirdyColorScheme: ColorScheme = lightColorScheme(
    primary = BirdyColors.accent,
    onPrimary = Color.White,
    secondary = BirdyColors.secondaryText,
    background = BirdyColors.background,
    onBackground = BirdyColors.primaryText,
    surface = BirdyColors.background,
    onSurface = BirdyColors.primaryText,
    surfaceVariant = BirdyColors.cardBackground,
    onSurfaceVariant = BirdyColors.secondaryText,
)

/**
 * 在根节点统一提供过度滚动辉光色(强调色 0.45 透明度),
 * 凡读取 LocalOverscrollConfiguration 的容器自动生效。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BirdyTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalOverscrollConfiguration provides OverscrollConfiguration(
            glowColor = BirdyColors.accent.copy(alpha = 0.45f)
        )
    ) {
        // BirdyTypography overrides only eight Typography slots, so the others keep Material
        // defaults.
        MaterialTheme(
            colorScheme = BirdyColorScheme,
            typography = BirdyTypography,
            content = content
        )
    }
}
