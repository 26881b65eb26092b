/*
 * Draws an empty box that fills its available space with the theme background color.
 */
package com.draritro.birdy.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.draritro.birdy.ui.theme.BirdyColors

@Composable
fun PaperBackground(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BirdyColors.background),
    )
}
