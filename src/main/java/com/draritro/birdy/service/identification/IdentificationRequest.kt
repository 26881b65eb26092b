/*
 * Optional region and mode for one identification. Both default to null.
 */
package com.draritro.birdy.service.identification

data class IdentificationRequest(
    val regionCode: String? = null,
    val mode: RecognitionMode? = null,
)
