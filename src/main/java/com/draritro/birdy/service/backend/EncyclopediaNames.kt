/*
 * Groups a species' Chinese, English and scientific names, each optional.
 */
package com.draritro.birdy.service.backend

data class EncyclopediaNames(
    val chinese: String?,
    val english: String?,
    val scientific: String?,
)
