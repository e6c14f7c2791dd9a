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
        task: String,
        registry: ToolRegistry,
        maxCalls: Int,
        depth: Int,
        contextOverride: String?,
    ): StepExecution {
        // depth and contextOverride are forwarded unchanged; this class adds no limit of its own.
        val outcome = runner.runStep(task, registry, maxCalls, depth, contextOverride)
        // The outcome is copied field by field, so any new outcome field is dropped until it is
        // added here.
        return StepExecution(
            finalText = outcome.finalText,
            ok = outcome.ok,
            toolCallCount = outcome.toolCallCount,
            tokensEstimate = outcome.tokensEstimate,
            transcript = outcome.transcript,
        )
    }
}
