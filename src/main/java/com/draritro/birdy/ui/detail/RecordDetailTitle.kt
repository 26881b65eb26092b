/*
 * Picks the detail screen's single-line bold title from the load state and the bird record.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.draritro.birdy.R
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.displayName
import com.draritro.birdy.model.isComplete
import com.draritro.birdy.ui.common.PageLoadState
import java.util.Locale

internal class RecordDetailTitle(
    private val allowCollectionActions: Boolean,
    private val bird: Bird?,
    private val locale: Locale,
    private val state: State<RecordDetailState>,
) {
  @Composable
  public operator fun invoke() {
    // Cases are checked in order: blank until the page is READY, then the bird's locale-specific
    // name when collection actions are allowed and the bird is complete, else the generic
    // observation title.
    Text(text = when {
      state.value.loadState != PageLoadState.READY -> ""
      // The == true check sends a null bird on to the generic title.
      allowCollectionActions && bird?.isComplete == true -> bird.displayName(locale)
      else -> stringResource(id = R.string.observation_title)
    }, overflow = TextOverflow.Ellipsis, maxLines = 1,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
  }
}
