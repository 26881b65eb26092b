/*
 * Holds a subscription plan and whether it is active, plus optional status, source, product and
 * auto-renew details.
 */
package com.draritro.birdy.service.identification

data class RecognitionEntitlement(
    val plan: SubscriptionPlan,
    val isActive: Boolean,
    val expiresAt: String?,
    val upgradeEligible: Boolean,
    val status: String? = null,
    val source: String? = null,
    val productId: String? = null,
    val autoRenewEnabled: Boolean? = null
)
