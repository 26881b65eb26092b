/*
 * Describes one birding region by area, sub-area and Chinese names plus its code.
 */
package com.draritro.birdy.service

data class BirdingRegion(
    val areaName: String,
    val subAreaName: String,
    val chineseName: String,
    val areaCode: String
)
