/*
 * Builds the lifer banner from pending results. It keeps lifers that have a species name and are
 * not deleted, and shows the Chinese name when isChinese is set, falling back to speciesName when
 * it is null.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import java.util.Locale

@Composable
fun LazyItemScope.LiferBannerItem(
    locale: Locale,
    results: State<List<PendingBirdResult>>,
    isChinese: Boolean,
) {
    val liferSpecies = results.value
        .filter { it.isLifer && it.hasSpeciesName && !it.isDeleted }
        .map { result ->
            if (isChinese) result.chineseName ?: result.speciesName else result.speciesName
        }
    LiferBanner(
        species = liferSpecies,
        locale = locale,
    )
}
