/*
 * Builds its launch intent with GalleryPickerIntent.createMediaPickIntent(true) and hands result
 * parsing to the stock GetMultipleContents contract, so callers get the picked items as a list of
 * URIs.
 */
package com.draritro.birdy.ui.common

import android.content.Context
import android.net.Uri
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

class BatchMediaPickerContract : ActivityResultContract<Unit, List<Uri>>() {
    private val contentContract = ActivityResultContracts.GetMultipleContents()

    override fun createIntent(context: Context, input: Unit): Intent {
        return GalleryPickerIntent.createMediaPickIntent(true)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
        // GetMultipleContents gives an empty list when the result is not OK or the intent is null.
        return contentContract.parseResult(resultCode, intent)
    }
}
