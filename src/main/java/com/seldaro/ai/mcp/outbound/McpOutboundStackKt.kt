@file:JvmName("McpOutboundStackKt")

package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.TaintTracker

/**
 * Builds an [McpOutboundStack] over the platform client session factory.
 * The default secretResolver resolves nothing.
 */
fun createMcpOutboundStack(
    config: McpOutboundConfig = McpOutboundConfig(),
    nowMs: () -> Long,
    randomNonce: () -> String,
    selfMcpPorts: Set<Int>,
    secretResolver: McpSecretResolver = object : McpSecretResolver { override suspend fun resolve(ref: McpSecretRef): String? = null },
    activeTaintTracker: () -> TaintTracker? = { null },
    logger: (String) -> Unit = {},
): McpOutboundStack = McpOutboundStack(
    platformFactory = createMcpClientSessionFactory(
        McpClientDeps(
            secretResolver = secretResolver,
            connectTimeoutMs = config.connectTimeoutMs,
            listTimeoutMs = config.listTimeoutMs,
            callTimeoutMs = config.callTimeoutMs,
        ),
    ),
    config = config,
    nowMs = nowMs,
    randomNonce = randomNonce,
    selfMcpPorts = selfMcpPorts,
    activeTaintTracker = activeTaintTracker,
    logger = logger,
)
