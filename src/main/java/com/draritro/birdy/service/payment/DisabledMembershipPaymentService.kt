/*
 * Implements MembershipPaymentService as a stub in which every call returns Unit and does nothing.
 * The state flow never changes, so observers only ever see the default SubscriptionUiState: IDLE,
 * no products, the yearly id selected and no message.
 */
package com.draritro.birdy.service.payment

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DisabledMembershipPaymentService : MembershipPaymentService {
    private val mutableState = MutableStateFlow(SubscriptionUiState())
    /**
     * Exposed read-only, so nothing outside this class can push a new state into mutableState.
     */
    override val state: StateFlow<SubscriptionUiState> = mutableState.asStateFlow()

    override fun prepare() = Unit

    override fun restore() = Unit

    override fun select(productId: String) = Unit

    override fun purchase(activity: Activity) = Unit

    override fun manageMembership(activity: Activity) = Unit
}
