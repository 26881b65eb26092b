package com.draritro.birdy.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.Locale

/**
 * Renders the greeting header as one lazy-list item, fed by the shared view model.
 */
internal class GreetingHeaderItem(
    private val viewModel: HomeViewModel,
    private val locale: Locale,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GreetingHeader(viewModel = viewModel, locale = locale)
    }
}
