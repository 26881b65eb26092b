/*
 * Always reports a successful Plus purchase without doing any purchase work.
 */
package com.draritro.birdy.service.identification

class MockSubscriptionPurchaseService : SubscriptionPurchaseService {
    override suspend fun purchasePlus(): Result<Unit> {
        return Result.success(Unit)
    }
}
