/*
 * Asks the given entitlement store to refresh itself and returns nothing.
 */
package com.draritro.birdy.ui.import_

import com.draritro.birdy.service.backend.EntitlementStore

internal suspend fun refreshEntitlements(store: EntitlementStore) {
    store.refresh()
}
