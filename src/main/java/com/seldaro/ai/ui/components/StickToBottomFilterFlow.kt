/*
 * Wraps an upstream Boolean flow so each collector receives only its false values, filtered
 * through StickToBottomFilterCollector.
 */
package com.seldaro.ai.ui.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class StickToBottomFilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(StickToBottomFilterCollector(collector))
    }
}
