package com.seldaro.ai.agent

/**
 * Executes a single sub-agent step with the given prompt, tool registry and limits.
 */
interface SubAgentStepExecutor {
    /**
     * maxToolCalls and maxTokens bound this one step, not the whole plan.
     */
    suspend fun execute(
        step: SubAgentStep,
        prompt: String,
        registry: ToolRegistry,
        maxToolCalls: Int,
        maxTokens: Int,
        parentModel: String,
    ): StepExecution
}
