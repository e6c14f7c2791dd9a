package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition

import kotlinx.serialization.json.JsonObject

/**
 * Enforces the no-recursion ban on chain-control tools as a [ToolRegistry] decorator. Tools named
 * in [SubAgentRunner.CHAIN_TOOL_NAMES] are hidden from [toolDefinitions]; if a sub-agent model
 * names one of them anyway, it is denied here, the attempt is audited, and an error tool_result is
 * returned instead of dispatching.
 */
class ChainGuardToolRegistry(
    internal val delegate: ToolRegistry,
    /** Optional tool-error audit sink — records the denied chain-control attempt. */
    private val audit: ToolAuditSink? = null,
    /** Optional principal for actor fields on the denied-attempt event. */
    private val principal: Principal? = null,
) : ToolRegistry {

    override fun toolDefinitions(): List<ToolDefinition> =
        delegate.toolDefinitions().filter { it.name !in SubAgentRunner.CHAIN_TOOL_NAMES }

    override fun requiresApproval(toolName: String): Boolean = delegate.requiresApproval(toolName)
    override fun descriptor(toolName: String): ToolDescriptor? = delegate.descriptor(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        if (name !in SubAgentRunner.CHAIN_TOOL_NAMES) return delegate.execute(name, arguments)
        // Denied chain-control attempt — record it like any other tool error.
        audit?.record(
            ToolAuditEvent(
                eventName = "agent_tool_denied_chain_guard",
                toolName = name,
                providerId = delegate.descriptor(name)?.provider?.providerId ?: "unknown",
                providerTier = delegate.descriptor(name)?.provider?.tier ?: ToolTrustTier.DiscoveredRemote,
                surface = principal?.surface ?: ToolSurfaceId.TASK,
                capabilities = setOf(Capability.AGENT_SPAWN),
                decision = "denied",
                argDigest = argDigest(arguments),
                principalTokenId = principal?.tokenId,
                appId = principal?.appId,
                businessId = principal?.businessId,
                traceId = principal?.traceId,
                outcome = "chain_guard",
            ),
        )
        return "Error: sub-agents may not invoke the '$name' tool (no recursion)."
    }
}
