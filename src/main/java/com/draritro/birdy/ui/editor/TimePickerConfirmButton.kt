/*
 * Confirms a time-picker choice by merging the picked hour and minute into the stored observation
 * timestamp, saving the result through the view model and then closing the picker.
 */
package com.draritro.birdy.ui.editor

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.draritro.birdy.R
import java.util.Calendar

@Composable
private fun TimePickerConfirmButton(
    state: State<ObservationRecordEditorState>,
    pickerState: TimePickerState,
    viewModel: ObservationRecordEditorViewModel,
    showTimePicker: MutableState<Boolean>,
    ) {
    TextButton(
        onClick = remember(state, pickerState, viewModel) {
            {
                // Keep the observed date, replace only hour and minute with the picked time
                val calendar = Calendar.getInstance().apply {
                    // For example, observedAt at 09:15 with the picker at 14:30 gives 14:30 on the
                    // same day in the device's default time zone; seconds and milliseconds keep
                    // their old values.
                    timeInMillis = state.value.observedAt
                    set(Calendar.HOUR_OF_DAY, pickerState.hour)
                    set(Calendar.MINUTE, pickerState.minute)
                }
                viewModel.updateObservedAt(calendar.timeInMillis)
                showTimePicker.value = false
            }
        },
        content = { Text(text = stringResource(id = R.string.confirm)) },
    )
}
