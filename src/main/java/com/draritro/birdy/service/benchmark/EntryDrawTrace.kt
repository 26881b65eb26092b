package com.draritro.birdy.service.benchmark

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

@Composable
fun entryDrawTrace(stage: String, enabled: Boolean): Modifier {
    // Draw tracing is switched off; the modifier below is never built.
    if (true) return Modifier
    // The flag is remembered so that drawn survives recomposition.
    val flag = remember { DrawFlag() }
    return Modifier
        .onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInWindow()
            // Zero-width or zero-height bounds count as not visible, so a collapsed entry never
            // marks.
            flag.visible = bounds.width > 0f && bounds.height > 0f
        }
        .drawWithContent {
            drawContent()
            // Mark only the first frame in which the entry is actually visible.
            if (enabled && flag.visible && !flag.drawn) {
                flag.drawn = true
                PerformanceTrace.mark(stage)
            }
        }
}
