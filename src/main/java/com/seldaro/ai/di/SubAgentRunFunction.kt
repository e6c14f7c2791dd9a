package com.seldaro.ai.di

import com.seldaro.ai.agent.SubAgentRunner

/**
 * Adapts [SubAgentRunner.run] to the
 * `suspend (taskDescription, ownedFiles, maxToolCalls, parentModel) -> String` shape,
 * leaving the runner's token budget at its default.
 */
internal class SubAgentRunFunction(private val runner: SubAgentRunner) :
    suspend (String, List<String>, Int, String?) -> String {
    /**
     * parentModel is passed by name so the runner's token budget keeps its default.
     */
    override suspend fun invoke(task: String, files: List<String>, maxCalls: Int, parentModel: String?): String =
        runner.run(task, files, maxCalls, parentModel = parentModel)
}
