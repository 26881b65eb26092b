/*
 * Exposes the view model's retry as a composable callback lambda.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.runtime.Composable

@Composable
private fun RetryReference(viewModel: QuickIdentificationViewModel): () -> Unit = viewModel::retry
