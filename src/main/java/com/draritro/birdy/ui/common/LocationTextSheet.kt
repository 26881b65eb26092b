/*
 * Shows a modal sheet where the user edits one location string, then either cancels or saves it
 * through the caller's suspend callback. Three remembered flags drive the layout: the current
 * text, whether a save is running, and whether the last save threw. While a save runs, the field,
 * both buttons and outside dismissal are all inactive. A failed save leaves the sheet open and the
 * error message stays until the user edits the text again.
 */
package com.draritro.birdy.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Bottom sheet for entering a free-text day location (max 100 characters,
 * trimmed before saving). Save runs [onSave] and dismisses on
 * success; failures keep the sheet open with an inline error.
 */
@Composable
fun LocationTextSheet(
    initialText: String,
    onDismiss: () -> Unit,
    onSave: suspend (String) -> Unit,
) {
    // The initial text is read only on first composition, so a later change to the parameter does
    // not reset what the user typed.
    var text by remember { mutableStateOf(initialText) }
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // The scope belongs to this composition, so a save still running when the sheet leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    ModalBottomSheet(
        onDismissRequest = {
            if (!saving) onDismiss()
        },
        containerColor = BirdyColors.paper,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.add_location_information),
                style = MaterialTheme.typography.titleLarge,
            )
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it.take(100)
                    failed = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("day-location-input"),
                enabled = !saving,
                label = { Text(stringResource(R.string.location)) },
                maxLines = 3,
            )
            if (failed) {
                Text(
                    stringResource(R.string.location_save_failed),
                    color = BirdyColors.error,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onDismiss, enabled = !saving) {
                    Text(stringResource(R.string.action_cancel))
                }
                Button(
                    onClick = {
                        saving = true
                        scope.launch {
                            try {
                                // Trimming applies only to the saved value: "  Pond  " is passed
                                // as "Pond", while the field keeps its spaces.
                                onSave(text.trim())
                                onDismiss()
                            } catch (e: CancellationException) {
                                // Rethrowing lets cancellation end the coroutine instead of being
                                // reported as a save failure.
                                throw e
                            } catch (e: Exception) {
                                // Any other exception, from onSave or from onDismiss, shows the
                                // inline error and keeps the entered text for a retry.
                                failed = true
                            } finally {
                                // Runs on success, failure and cancellation alike, so the controls
                                // are re-enabled in every case.
                                saving = false
                            }
                        }
                    },
                    enabled = !saving,
                    modifier = Modifier.testTag("day-location-save"),
                ) {
                    Text(stringResource(R.string.action_save))
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}
