package com.draritro.birdy.ui.detail

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.draritro.birdy.R

/** 删除确认按钮：关闭对话框并删除当前记录。 */
internal class DeleteConfirmButton(
  private val viewModel: SpeciesDetailViewModel,
  private val onNavigateUp: () -> Unit,
  private val showDeleteDialog: MutableState<Boolean>,
) {
  @Composable
  public operator fun invoke() {
    // The dialog closes before deletion starts. The screen navigates up unless the callback
    // reports that another record is now shown.
    TextButton(onClick={
      showDeleteDialog.value = false
      viewModel.deleteCurrentBird { anotherRecordShown ->
        if (!anotherRecordShown) onNavigateUp()
      }
    }) { Text(stringResource(R.string.delete)) }
  }
}
