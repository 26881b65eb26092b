/*
 * Saves the record through the view model and calls onSaved only when save reports success.
 */
package com.draritro.birdy.ui.editor

/**
 * 保存记录，保存成功后调用 onSaved。
 */
internal class SaveAndNotify(
    private val viewModel: ObservationRecordEditorViewModel,
    private val onSaved: () -> Unit,
) {
    suspend operator fun invoke() {
        if (viewModel.save()) onSaved()
    }
}
