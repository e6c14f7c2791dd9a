/*
 * Feeds each non-empty streamed text chunk to the cost tracker, together with the currently
 * selected model.
 */
package com.seldaro.ai.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class AgentViewModelStreamingCollector(
    private val model: AgentViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value.isEmpty()) return
        model.costTracker.updateStreaming(value, model.selectedModel.value)
    }
}
