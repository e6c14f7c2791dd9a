/*
 * Builds a context pack for a query as a suspend function, scoped to the workspace's active
 * project.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope

internal class AgentViewModelPackLambda(
    private val service: ContextPackService,
    private val model: AgentViewModel,
) : suspend (String, Int) -> String {
    override suspend fun invoke(query: String, maxContextChunks: Int): String {
        // A null workspace state or path passes a null root to PackScope.of.
        val projectRoot = model.workspaceState?.activeProjectPath?.value
        val scope = PackScope.of(projectRoot)
        return service.buildPack(query = query, scope = scope, maxContextChunks = maxContextChunks)
    }
}
