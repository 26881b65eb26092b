/*
 * Its implementations report the outcome of a Plus purchase as a Result.
 */
package com.draritro.birdy.service.identification

interface SubscriptionPurchaseService {
    suspend fun purchasePlus(): Result<Unit>
}
