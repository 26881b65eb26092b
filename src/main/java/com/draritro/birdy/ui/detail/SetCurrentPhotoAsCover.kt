package com.draritro.birdy.ui.detail

internal class SetCurrentPhotoAsCover(
    private val onResult: (success: Boolean) -> Unit,
    private val model: SpeciesDetailViewModel,
    private val key: String,
    private val asset: String,
) {
    suspend fun execute() {
        // Any exception from the repository is reported as false instead of propagating.
        val success = runCatching {
            model.repository.setSpeciesGuideCover(key, asset)
        }.isSuccess
        onResult(success)
    }
}
