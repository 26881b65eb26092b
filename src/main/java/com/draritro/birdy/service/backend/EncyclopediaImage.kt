/*
 * Holds an image's address plus optional creator, credit and license details.
 */
package com.draritro.birdy.service.backend

data class EncyclopediaImage(
    val url: String,
    val creator: String?,
    val credit: String?,
    val license: String?,
    val licenseUrl: String?,
)
