/*
 * Wraps a usage collector. Each emitted value is cast to a snapshot and passed on as its usage,
 * and a null snapshot gives the view model's default advanced usage.
 */
package com.draritro.birdy.ui.import_

import com.draritro.birdy.service.identification.CurrentUserSnapshot
import com.draritro.birdy.service.identification.RecognitionUsage

import kotlinx.coroutines.flow.FlowCollector

class UsageMapCollector<T>(
    private val collector: FlowCollector<RecognitionUsage>,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        collector.emit((value as CurrentUserSnapshot?)?.usage ?: QuickIdentificationViewModel.DEFAULT_ADVANCED_USAGE)
    }
}
