/*
 * Shows the delete action as a trash icon button that hands clicks to the caller's onDelete
 * callback and greys out when disabled.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.draritro.birdy.R

/**
 * The test tag lets UI tests find this button, so renaming it breaks those lookups. The icon tint
 * is a hard-coded color rather than a BirdyColors value, so theme changes don't reach it.
 */
@Composable
internal fun DeleteIconButton(
    enabled: Boolean,
    onDelete: () -> Unit,
) {
    // A click only asks for the delete dialog; no deletion happens here.
    IconButton(
        onClick = onDelete,
        modifier = Modifier.testTag("record-editor-delete-record"),
        enabled = enabled,
        content = {
            Icon(
                imageVector = Icons.Rounded.DeleteOutline,
                contentDescription = stringResource(id = R.string.delete_record),
                tint = Color(0xFFFF5A5F),
            )
        },
    )
}
