/*
 * Holds a compile-time flag for payments, currently set to false.
 */
package com.draritro.birdy.service.payment

object PaymentAvailability {
    const val ENABLED = false
}
