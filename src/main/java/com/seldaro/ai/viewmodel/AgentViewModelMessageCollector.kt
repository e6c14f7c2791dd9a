/*
 * Copies each collected message list into the view model's message state, skipping any list
 * emitted while the session store disallows live forwarding.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.model.AgentMessage
import kotlinx.coroutines.flow.FlowCollector

internal class AgentViewModelMessageCollector(
    private val model: AgentViewModel,
) : FlowCollector<List<AgentMessage>> {
    override suspend fun emit(value: List<AgentMessage>) {
        if (!model.sessionStore.shouldForwardLive()) return
        model._messages.value = value
    }
}
