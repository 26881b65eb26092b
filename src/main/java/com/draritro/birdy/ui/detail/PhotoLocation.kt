/*
 * Optional photo coordinates; hasLocation is true only when both are set.
 */
package com.draritro.birdy.ui.detail

/**
 * 照片地点数据
 */
data class PhotoLocation(
    val latitude: Double?,
    val longitude: Double?
) {
    val hasLocation: Boolean
        get() = latitude != null && longitude != null
}
