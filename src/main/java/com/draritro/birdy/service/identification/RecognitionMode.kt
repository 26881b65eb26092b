/*
 * Lists the two recognition modes, each tied to its endpoint path.
 */
package com.draritro.birdy.service.identification

enum class RecognitionMode(val endpointPath: String) {
    STANDARD("/v1/identifications/standard"),
    ADVANCED("/v1/identifications/advanced")
}
