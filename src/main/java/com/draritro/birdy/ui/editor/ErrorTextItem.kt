package com.draritro.birdy.ui.editor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 以错误配色显示的错误信息文本 */
private class ErrorTextItem(
    private val error: String,
) {
    /**
     * Only the colour marks this as an error; the text is shown exactly as given.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = Text(
        text = error,
        color = MaterialTheme.colorScheme.error,
    )
}
