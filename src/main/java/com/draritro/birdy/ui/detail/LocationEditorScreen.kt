/*
 * Shows a screen for editing a bird's recorded location, with every control driven by the state
 * flow of LocationEditorViewModel. On entry the screen asks the model to load the bird and shows a
 * spinner until state.ready is set; after that it shows a text field whose edits go to
 * model.updateText. Both Save and the use-default button call model.saveLocation with
 * onLocationSaved as the callback. While state.saving is set, the controls are disabled so no
 * second action starts mid-save. When state.failed is set, an error message appears.
 */
package com.draritro.birdy.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.R
import com.draritro.birdy.ui.theme.BirdyColors

/**
 * The default model comes from a factory given birdId and BirdyApp.instance.birdRepository, and a
 * caller can pass its own model instead.
 */
@Composable
fun LocationEditorScreen(
    birdId: Long,
    onNavigateUp: () -> Unit,
    onLocationSaved: () -> Unit,
    model: LocationEditorViewModel = viewModel(
        factory = LocationEditorViewModel.Factory(birdId, BirdyApp.instance.birdRepository),
    ),
) {
    // The state is collected only while the lifecycle is at least started, and each new value
    // recomposes the screen.
    val state by model.state.collectAsStateWithLifecycle()

    // This is keyed on birdId, so the load runs on entry and again only if the id changes.
    LaunchedEffect(birdId) {
        model.loadBird()
    }

    // Cancel is disabled while saving, so the user cannot navigate away during an in-flight save
    // through this button.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.record_location)) },
                navigationIcon = {
                    TextButton(onClick = onNavigateUp, enabled = !state.saving) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
                actions = {
                    TextButton(
                        onClick = { model.saveLocation(onSaved = onLocationSaved) },
                        modifier = Modifier.testTag("record-location-save"),
                        enabled = state.ready && !state.saving,
                    ) {
                        Text(stringResource(R.string.action_save))
                    }
                },
            )
        },
        containerColor = BirdyColors.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(24.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (state.ready) {
                // maxLines only caps how many lines are shown; it does not limit how much text can
                // be entered.
                OutlinedTextField(
                    value = state.text,
                    onValueChange = model::updateText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("record-location-input"),
                    enabled = !state.saving,
                    label = { Text(stringResource(R.string.record_location)) },
                    maxLines = 3,
                )
                // This is offered only when state.overridden is set. It saves with restoreInheritance
                // = true instead of the typed text.
                if (state.overridden) {
                    TextButton(
                        onClick = { model.saveLocation(restoreInheritance = true, onSaved = onLocationSaved) },
                        modifier = Modifier.testTag("record-location-inherit"),
                        enabled = !state.saving,
                    ) {
                        Text(stringResource(R.string.record_location_use_default))
                    }
                }
            } else if (!state.failed) {
                // The spinner shows only while loading is pending, meaning the state is neither
                // ready nor failed.
                CircularProgressIndicator()
            }
            // The failure message covers both a failed load and a failed save, because the same
            // flag is used for each.
            if (state.failed) {
                Text(
                    text = stringResource(R.string.location_save_failed),
                    color = BirdyColors.error,
                )
                // Retry appears only when the state never became ready. After a failed save the
                // form stays in place, and Save can simply be pressed again.
                if (!state.ready) {
                    TextButton(onClick = model::loadBird) {
                        Text(stringResource(R.string.action_retry))
                    }
                }
            }
        }
    }
}
