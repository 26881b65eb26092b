/*
 * Derived flags: a location needs both coordinates, and video means mediaType exactly "video".
 */
package com.draritro.birdy.model

val BirdPhoto.hasLocation: Boolean
    get() = latitude != null && longitude != null

val BirdPhoto.isVideo: Boolean
    get() = mediaType == "video"
