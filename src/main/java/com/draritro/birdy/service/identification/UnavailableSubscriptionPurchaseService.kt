/*
 * Always fails a Plus purchase by returning an IllegalStateException inside the Result, without
 * throwing it.
 */
package com.draritro.birdy.service.identification

class UnavailableSubscriptionPurchaseService : SubscriptionPurchaseService {
    override suspend fun purchasePlus(): Result<Unit> {
        return Result.failure(IllegalStateException("Purchases are not available in this build"))
    }
}
