/*
 * Places the organizer progress panel as a lazy list item and passes the resolved, failed and
 * resolvable counts through unchanged.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.OrganizerProgressItem(
    resolvedCount: Int,
    failedCount: Int,
    resolvableCount: Int,
) {
    OrganizerProgressPanel(
        resolvedCount = resolvedCount,
        failedCount = failedCount,
        resolvableCount = resolvableCount,
    )
}
