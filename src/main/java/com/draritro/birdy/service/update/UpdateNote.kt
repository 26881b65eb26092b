/*
 * Holds one update note as a title and a description.
 */
package com.draritro.birdy.service.update

data class UpdateNote(
    val title: String,
    val description: String,
)
