/*
 * Counts used and remaining recognitions against a limit for one period.
 */
package com.draritro.birdy.service.identification

data class RecognitionUsage(
    val period: String,
    val used: Int,
    val limit: Int,
    val remaining: Int
)
