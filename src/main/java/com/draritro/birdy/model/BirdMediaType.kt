/*
 * String constants naming the photo and video media types.
 */
package com.draritro.birdy.model

object BirdMediaType {
    const val PHOTO = "photo"
    const val VIDEO = "video"
}
