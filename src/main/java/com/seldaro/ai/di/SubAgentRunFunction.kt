package com.seldaro.ai.di

import com.seldaro.ai.agent.SubAgentRunner

/**
 * Adapts [SubAgentRunner.run] to the
 * `suspend (taskDescription, ownedFiles, maxToolCalls, contextSummaryOverride) -> String` shape,
 * leaving the runner's depth at its default.
 */
internal class SubAgentRunFunction(private val runner: SubAgentRunner) :
    suspend (String, List<String>, Int, String?) -> String {
    /**
     * contextOverride is passed by name so the runner's depth parameter keeps its default.
     */
    override suspend fun invoke(task: String, files: List<String>, maxCalls: Int, contextOverride: String?): String =
        runner.run(task, files, maxCalls, contextOverride = contextOverride)
}
