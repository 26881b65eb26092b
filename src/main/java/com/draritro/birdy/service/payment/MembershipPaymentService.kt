/*
 * Defines what callers use for membership billing: they observe state and call prepare, restore,
 * select, purchase and manageMembership.
 */
package com.draritro.birdy.service.payment

import android.app.Activity
import kotlinx.coroutines.flow.StateFlow

/**
 * These two ids are the only product ids this file names.
 */
const val MONTHLY_PRODUCT_ID = "birdy_plus_monthly"
const val YEARLY_PRODUCT_ID = "birdy_plus_yearly"

interface MembershipPaymentService {
    val state: StateFlow<SubscriptionUiState>

    fun prepare()

    fun restore()

    fun select(productId: String)

    fun purchase(activity: Activity)

    fun manageMembership(activity: Activity)
}
