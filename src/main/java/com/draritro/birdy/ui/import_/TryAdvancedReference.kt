/*
 * Exposes the view model's tryAdvanced as a composable callback lambda.
 */
package com.draritro.birdy.ui.import_

import androidx.compose.runtime.Composable

@Composable
private fun TryAdvancedReference(viewModel: QuickIdentificationViewModel): () -> Unit = viewModel::tryAdvanced
