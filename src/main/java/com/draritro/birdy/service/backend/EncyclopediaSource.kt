/*
 * Carries optional name, attribution, license and link details for a source.
 */
package com.draritro.birdy.service.backend

data class EncyclopediaSource(
    val name: String?,
    val attribution: String?,
    val license: String?,
    val licenseUrl: String?,
    val url: String?,
)
