/*
 * Wraps the quota banner as a lazy list item. Its upgrade action calls the view model's
 * resumeQuotaLimited.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.QuotaBannerItem(
    viewModel: ImportViewModel,
    paidFeaturesVisible: Boolean,
) {
    QuotaBanner(
        onUpgrade = viewModel::resumeQuotaLimited,
        paidFeaturesVisible = paidFeaturesVisible,
    )
}
