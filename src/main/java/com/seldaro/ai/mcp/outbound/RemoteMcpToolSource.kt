package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.CanonicalTool
import com.seldaro.ai.agent.ToolSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Surfaces the tools discovered from the connected MCP servers to the agent as
 * an ordinary [ToolSource]. The [changes] flow emits whenever the signature of
 * the non-failed servers changes, telling the agent to re-list.
 */
class RemoteMcpToolSource(
    private val cache: McpToolCache,
) : ToolSource {

    override val id: String = ID

    override val priority: Int = PRIORITY

    /**
     * Both seed and list read the same cache, so they return identical tools.
     */
    override fun seed(): List<CanonicalTool> = cache.visibleTools()

    override suspend fun list(): List<CanonicalTool> = cache.visibleTools()

    /**
     * Only server id, status and tool count form the signature, so a tool edited in place with the
     * count unchanged emits nothing. Two servers give, e.g., "a@<status>/3|b@<status>/2"; repeats
     * are dropped and the string is reduced to Unit.
     */
    override val changes: Flow<Unit>
        get() = cache.snapshots
            .map { snapshots ->
                // Failed servers are left out of the change signature; the rest
                // are ordered by server id so the signature is stable.
                snapshots.values
                    .filter { it.status != McpServerStatus.Failed }
                    .sortedBy { it.serverId }
                    .joinToString(separator = "|") { server ->
                        "${server.serverId}@${server.status.name}/${server.tools.size}"
                    }
            }
            .distinctUntilChanged()
            .map {}

    companion object {
        const val ID: String = "mcp-remote"

        const val PRIORITY: Int = 10
    }

}
