/*
 * Draws a text button that only forwards its tap to the requestMedia callback. Calling the class
 * instance as a composable function renders it.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class AddMediaButton(
    private val requestMedia: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The test tag lets UI tests find this button.
        TextButton(
            onClick = requestMedia,
            modifier = Modifier.testTag("record-editor-add-media"),
        ) {
            Text("待支持")
        }
    }
}
