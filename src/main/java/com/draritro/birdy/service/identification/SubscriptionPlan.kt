/*
 * Names the two plans an entitlement can carry, FREE and PLUS.
 */
package com.draritro.birdy.service.identification

enum class SubscriptionPlan {
    FREE,
    PLUS
}
