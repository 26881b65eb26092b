package com.draritro.birdy.ui.common

import android.content.Intent

/**
 * The gallery intent for photos and videos; its result is read by GetMultipleContents, so it
 * answers through data or clipData as ACTION_GET_CONTENT does.
 */
internal object GalleryPickerIntent {
    fun createMediaPickIntent(allowMultiple: Boolean): Intent =
        Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        }
}
