package com.draritro.birdy.ui.guide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.BirdGuide
import com.draritro.birdy.service.BirdGuideEntry

/**
 * Loads the bundled guide image for [latinName], or null if the asset
 * cannot be opened or decoded.
 */
private suspend fun loadGuideBitmap(
    context: Context,
    guide: BirdGuide,
    latinName: String,
): Bitmap? =
    runCatching {
        // Failures to open the asset and decoder exceptions both become null, and decodeStream
        // returns null for undecodable data. The stream is closed even if decoding throws.
        context.assets.open(guide.imageAssetPath(latinName)).use { stream ->
            BitmapFactory.decodeStream(stream)
        }
    }.getOrNull()

/**
 * Returns the bundled guide entry for [latinName], or null when the guide
 * has no record.
 */
private suspend fun lookupGuideEntry(
    guide: BirdGuide,
    latinName: String,
): BirdGuideEntry? =
    guide.lookup(latinName, null)

/**
 * Exact-match lookup into the bundled checklist.
 *
 * Returns null if the Latin name does not match anything in the checklist.
 */
private suspend fun findSpeciesId(latinName: String): Int? =
    BirdyApp.instance.birdChecklist.exactMatch(latinName)?.speciesId
