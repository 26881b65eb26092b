/*
 * Thin suspend wrapper that asks the entitlement store to refresh.
 */
package com.draritro.birdy.ui.profile

import com.draritro.birdy.service.backend.EntitlementStore

internal suspend fun refreshEntitlements(entitlementStore: EntitlementStore) {
    entitlementStore.refresh()
}
