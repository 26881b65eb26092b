/*
 * Wires the membership payment service into the purchase bar, wrapping purchase and manage around
 * an optional activity. The preview state reaches the bar only as a flag telling whether one
 * exists.
 */
package com.draritro.birdy.ui.profile

import android.app.Activity

import androidx.compose.runtime.Composable

import com.draritro.birdy.service.payment.MembershipPaymentService
import com.draritro.birdy.service.payment.SubscriptionProduct
import com.draritro.birdy.service.payment.SubscriptionUiState

@Composable
internal fun MembershipScreenContent(
    state: SubscriptionUiState,
    product: SubscriptionProduct?,
    trialDays: Int,
    preserveImportProgress: Boolean,
    activity: Activity?,
    previewState: SubscriptionUiState?,
    service: MembershipPaymentService,
) {
    // Purchase and manage need an activity; without one they do nothing.
    val onPurchase = { activity?.let(service::purchase) ?: Unit }
    val onManage = { activity?.let(service::manageMembership) ?: Unit }
    // Restore is passed as a direct bound reference, so unlike purchase and manage it still runs
    // when there is no activity.
    MembershipPurchaseBar(
        state = state,
        product = product,
        trialDays = trialDays,
        preserveImportProgress = preserveImportProgress,
        previewStateAvailable = previewState != null,
        onPurchase = onPurchase,
        onRestore = service::restore,
        onManage = onManage,
    )
}
