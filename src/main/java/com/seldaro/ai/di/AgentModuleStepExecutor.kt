package com.seldaro.ai.di

import com.seldaro.ai.agent.StepExecution
import com.seldaro.ai.agent.SubAgentRunner
import com.seldaro.ai.agent.SubAgentStep
import com.seldaro.ai.agent.SubAgentStepExecutor
import com.seldaro.ai.agent.ToolRegistry

/**
 * Runs one [SubAgentStep] by delegating to [SubAgentRunner.runStep] and converting its outcome
 * into a [StepExecution].
 */
internal class AgentModuleStepExecutor(private val runner: SubAgentRunner) : SubAgentStepExecutor {
    override suspend fun execute(
        step: SubAgentStep,
        prompt: String,
        registry: ToolRegistry,
        maxToolCalls: Int,
        maxTokens: Int,
        parentModel: String,
    ): StepExecution {
        // The limits and model are forwarded unchanged; this class adds no limit of its own.
        val outcome = runner.runStep(prompt, registry, maxToolCalls, maxTokens, parentModel)
        // The outcome is copied field by field, so any new outcome field is dropped until it is
        // added here.
        return StepExecution(
            summary = outcome.finalText,
            ok = outcome.ok,
            toolCallCount = outcome.toolCallCount,
            tokensEstimate = outcome.tokensEstimate,
            transcript = outcome.transcript,
        )
    }
}
