/*
 * Appends each streamed chat chunk's text to a shared builder and records the first refusal that
 * ProviderRefusals.classify reports. Each check sees all text received so far, and once a refusal
 * is recorded, later chunks never replace it.
 */
package com.seldaro.ai.web

import com.seldaro.ai.agent.ProviderRefusal
import com.seldaro.ai.agent.ProviderRefusals
import com.seldaro.ai.ai.ChatChunk
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class OneShotCollector(
    private val sb: StringBuilder,
    private val refused: Ref.ObjectRef<ProviderRefusal?>,
) : FlowCollector<ChatChunk> {

    override suspend fun emit(value: ChatChunk) {
        sb.append(value.content)
        if (refused.element == null) {
            refused.element = ProviderRefusals.classify(value.finishReason, sb.toString())
        }
    }
}
