/*
 * Describes one subscription offer: display strings plus the checkoutToken.
 */
package com.draritro.birdy.service.payment

/**
 * standardDisplayPrice defaults to displayPrice, and by default there is no introductory price and
 * freeTrialDays is 0.
 */
data class SubscriptionProduct(
    val productId: String,
    val title: String,
    val displayPrice: String,
    val billingPeriod: String?,
    val checkoutToken: String,
    val standardDisplayPrice: String = displayPrice,
    val introductoryDisplayPrice: String? = null,
    val freeTrialDays: Int = 0,
)
