/*
 * Bundles a request id, feature, reason and reset time with the usage and entitlement at that
 * point.
 */
package com.draritro.birdy.service.identification

data class RecognitionQuotaError(
    val requestId: String,
    val feature: String,
    val reason: String,
    val resetAt: String,
    val usage: RecognitionUsage,
    val entitlement: RecognitionEntitlement
)
