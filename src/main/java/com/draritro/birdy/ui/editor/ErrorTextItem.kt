/*
 * Shows one error message as a lazy-list item in the theme's error color, tagged so UI tests can
 * find it.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** 以错误配色显示的错误信息文本 */
internal class ErrorTextItem(
    private val error: String,
) {
    /**
     * The color is read from MaterialTheme during composition, so it follows whichever color
     * scheme is active.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = Text(
        text = error,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.testTag("record-editor-error"),
    )
}
