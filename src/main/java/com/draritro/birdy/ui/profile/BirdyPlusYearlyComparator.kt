/*
 * Compares subscription products only by whether their id equals the yearly plan id.
 */
package com.draritro.birdy.ui.profile

import com.draritro.birdy.service.payment.SubscriptionProduct

import kotlin.comparisons.compareValues

// Orders the yearly plan after all other products.
private class BirdyPlusYearlyComparator : Comparator<SubscriptionProduct> {
    /**
     * compareValues ranks false before true, so the yearly product sorts last; two non-yearly
     * products compare as equal, keeping their order in a stable sort.
     */
    override fun compare(first: SubscriptionProduct, second: SubscriptionProduct): Int =
        compareValues(
            first.productId == "birdy_plus_yearly",
            second.productId == "birdy_plus_yearly",
        )
}
