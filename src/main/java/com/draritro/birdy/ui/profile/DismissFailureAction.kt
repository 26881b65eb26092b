/*
 * Exposes the view model's dismissFailure as a plain callback.
 */
package com.draritro.birdy.ui.profile

internal fun dismissFailureAction(viewModel: AccountDeletionViewModel): () -> Unit = viewModel::dismissFailure
