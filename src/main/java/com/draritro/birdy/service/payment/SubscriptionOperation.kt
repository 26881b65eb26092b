/*
 * Lists the stages that SubscriptionUiState.operation can report, ending in SUCCEEDED or FAILED.
 */
package com.draritro.birdy.service.payment

enum class SubscriptionOperation {
    IDLE,
    LOADING,
    READY,
    PURCHASING,
    PENDING,
    VERIFYING,
    SUCCEEDED,
    FAILED,
}
