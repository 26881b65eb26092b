/*
 * Holds a user's identifier, recognition usage, entitlement and optional billing token.
 */
package com.draritro.birdy.service.identification

data class CurrentUserSnapshot(
    val userId: String,
    val usage: RecognitionUsage,
    val entitlement: RecognitionEntitlement,
    val billingAccountToken: String? = null,
)
