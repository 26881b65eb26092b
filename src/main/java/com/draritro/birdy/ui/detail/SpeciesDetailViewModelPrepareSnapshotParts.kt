package com.draritro.birdy.ui.detail

import com.draritro.birdy.service.photo.prepareMediaRatios
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun SpeciesDetailViewModel.prepareSnapshotParts(
    groups: List<NavigationItem>
): Pair<Map<Pair<Double, Double>, String?>, Map<String, Float?>> = coroutineScope {
    // Location names are not resolved; an empty map is used.
    val locationDeferred = async { emptyMap<Pair<Double, Double>, String?>() }
    // Runs alongside the location lookup; a failure here cancels the scope and propagates.
    val ratiosDeferred = async {
        // Asset ids from every group's sorted photos, in navigation order.
        val assetIds = groups
            .flatMap { it.sortedPhotos }
            .map { it.assetIdentifier }
        prepareMediaRatios(assetIds, mediaRatioLoader)
    }
    locationDeferred.await() to ratiosDeferred.await()
}
