/*
 * Records one usage entry for a response's provider, model name and output tokens.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.UsageSource
import kotlin.jvm.internal.Ref

internal suspend fun recordUsage(
    model: AgentViewModel,
    provider: AIProvider,
    modelName: Ref.ObjectRef<String>,
    outputTokens: Int,
) {
    // The entry is agent usage when an agent is active and chat usage otherwise; input tokens come
    // from the cost tracker's last count.
    model.usageRecorder.record(
        source = if (model._activeAgent.value != null) UsageSource.AGENT else UsageSource.CHAT,
        provider = provider.identifier,
        model = modelName.element,
        inputTokens = model.costTracker.lastInputTokens,
        outputTokens = outputTokens.toLong(),
    )
}
