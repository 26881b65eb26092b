/*
 * Holds the snapshot that MembershipPaymentService publishes through state.
 */
package com.draritro.birdy.service.payment

/**
 * With the defaults, the state is IDLE with no products and YEARLY_PRODUCT_ID already selected.
 */
data class SubscriptionUiState(
    val operation: SubscriptionOperation = SubscriptionOperation.IDLE,
    val products: List<SubscriptionProduct> = emptyList(),
    val selectedProductId: String = YEARLY_PRODUCT_ID,
    val message: String? = null,
)
