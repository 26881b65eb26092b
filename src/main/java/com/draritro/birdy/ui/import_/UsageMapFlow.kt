/*
 * Presents a flow of snapshots as a flow of usage values. Each collection runs the upstream
 * through a UsageMapCollector, so a null snapshot becomes the default advanced usage.
 */
package com.draritro.birdy.ui.import_

import com.draritro.birdy.service.identification.CurrentUserSnapshot
import com.draritro.birdy.service.identification.RecognitionUsage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsageMapFlow(
    private val upstream: Flow<CurrentUserSnapshot?>,
) : Flow<RecognitionUsage> {
    override suspend fun collect(collector: FlowCollector<RecognitionUsage>) {
        upstream.collect(UsageMapCollector(collector))
    }
}
