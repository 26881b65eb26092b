package com.draritro.birdy.ui.editor

import com.draritro.birdy.model.BirdPhoto
import com.draritro.birdy.service.photo.StoredPhoto

/**
 * @property stored the stored photo file shown in the editor.
 * @property existing the already-persisted [BirdPhoto] behind this item, or null if there is none.
 */
data class EditorMedia(
    val stored: StoredPhoto,
    val existing: BirdPhoto? = null,
)
