package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * [ToolRegistry] decorator that runs every [execute] call inside
 * [withPrincipal], so code reached from a tool call can read
 * [currentPrincipal].
 *
 * Behavior is otherwise a pass-through, except that execution is refused
 * (and optionally audited) while [agentExecutionEnabled] returns false.
 */
class PrincipalToolRegistry(
    internal val delegate: ToolRegistry,
    val principal: Principal,
    /** Global execution gate. Defaults to enabled. */
    private val agentExecutionEnabled: () -> Boolean = { true },
    private val audit: ToolAuditSink? = null,
) : ToolRegistry {

    /** Message returned when tool execution is disabled. */
    companion object {
        const val KILL_SWITCH_MESSAGE =
            "Error: agent tool execution is currently disabled for this application."
    }

    override fun toolDefinitions(): List<ToolDefinition> = delegate.toolDefinitions()

    override fun requiresApproval(toolName: String): Boolean =
        delegate.requiresApproval(toolName)

    override fun descriptor(toolName: String): ToolDescriptor? =
        delegate.descriptor(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        // The gate is read on every call, so a change applies to the next execute. For an unknown
        // tool, the audit falls back to provider "unknown", DiscoveredRemote tier and OPAQUE
        // capabilities.
        if (!agentExecutionEnabled()) {
            // Audit the blocked attempt.
            audit?.record(
                ToolAuditEvent(
                    eventName = "agent_tool_denied_kill_switch",
                    toolName = name,
                    providerId = delegate.descriptor(name)?.provider?.providerId ?: "unknown",
                    providerTier = delegate.descriptor(name)?.provider?.tier
                        ?: ToolTrustTier.DiscoveredRemote,
                    surface = principal.surface,
                    capabilities = delegate.descriptor(name)?.capabilities ?: setOf(Capability.OPAQUE),
                    decision = "denied",
                    argDigest = argDigest(arguments),
                    principalTokenId = principal.tokenId,
                    appId = principal.appId,
                    businessId = principal.businessId,
                    traceId = principal.traceId,
                    outcome = "kill_switch",
                ),
            )
            // Returned as the tool result rather than thrown, and the delegate is never reached.
            return KILL_SWITCH_MESSAGE
        }
        // The principal is in scope only during delegate.execute. Definition, approval and
        // descriptor lookups run without it.
        return withPrincipal(principal) { delegate.execute(name, arguments) }
    }
}
