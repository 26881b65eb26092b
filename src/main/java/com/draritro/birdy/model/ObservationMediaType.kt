/*
 * Kinds of content a PhotoGroup can hold; PhotoGroup defaults to PHOTO.
 */
package com.draritro.birdy.model

enum class ObservationMediaType {
    TEXT,
    PHOTO,
    PHOTO_GROUP,
    VIDEO,
    AUDIO
}
