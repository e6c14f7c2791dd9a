/*
 * Builds one outbound MCP stack by creating two caches, handing both to the connection manager,
 * and exposing tool and context sources that wrap those same cache instances, so the manager and
 * the sources share state.
 */
package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.TaintTracker
import com.seldaro.ai.agent.ToolSource
import com.seldaro.ai.mcp.ContextSource
import kotlinx.coroutines.flow.StateFlow

/**
 * Assembled outbound MCP stack: a connection manager plus tool and context sources backed by shared caches.
 */
class McpOutboundStack(
    platformFactory: McpClientSessionFactory?,
    private val config: McpOutboundConfig = McpOutboundConfig(),
    nowMs: () -> Long,
    randomNonce: () -> String,
    selfMcpPorts: Set<Int>,
    activeTaintTracker: () -> TaintTracker? = { null },
    logger: (String) -> Unit = {},
) {
    // Both caches and the manager take the same nowMs clock.
    private val cache = McpToolCache(nowMs = nowMs)
    private val contextCache = McpContextCache(nowMs = nowMs)
    val manager = McpConnectionManager(
        factory = platformFactory,
        cache = cache,
        contextCache = contextCache,
        validator = McpManifestValidator(selfMcpPorts),
        config = config,
        nowMs = nowMs,
        randomNonce = randomNonce,
        activeTaintTracker = activeTaintTracker,
        logger = logger,
    )
    // Wraps the same cache instance given to the manager.
    val toolSource: ToolSource = RemoteMcpToolSource(cache)
    val contextSource: ContextSource = RemoteMcpContextSource(contextCache)
    /** Cached tool snapshots keyed by server. */
    val serverStatus: StateFlow<Map<String, ServerToolSnapshot>> = cache.snapshots

    // False under the default config, since enabled defaults to false.
    val isActive: Boolean get() = manager.isSupported && config.enabled
}
