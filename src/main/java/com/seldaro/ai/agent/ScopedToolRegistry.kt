package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * Decorates the host tool registry for one agent's manifest scope: only the
 * scoped tool set is ever declared to the model, and `allowExec=false`
 * withholds the exec built-ins. Write-capable tools are additionally limited to
 * the scope's write path globs. `requiresApproval` and `descriptor` are
 * delegated unchanged.
 *
 * Every denial is recorded to [audit] when one is given. [audit] and
 * [principal] are optional.
 */
class ScopedToolRegistry(
    internal val delegate: ToolRegistry,
    private val agent: AgentDefinition,
    private val audit: ToolAuditSink? = null,
    private val principal: Principal? = null,
) : ToolRegistry {

    /**
     * The scope is read once, at construction.
     */
    private val scope: ToolScope = agent.toolScope

    /**
     * Only the model's view of tools is filtered here. execute re-checks, because a call can still
     * name any tool.
     */
    override fun toolDefinitions(): List<ToolDefinition> =
        delegate.toolDefinitions().filter { scope.allowsTool(it.name) }

    override fun requiresApproval(toolName: String): Boolean = delegate.requiresApproval(toolName)

    override fun descriptor(toolName: String): ToolDescriptor? = delegate.descriptor(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        if (!scope.allowsTool(name)) {
            val reason = if (!scope.allowExec && name in ToolScope.EXEC_TOOL_NAMES) {
                "allowExec=false"
            } else {
                "allowed tools: ${scope.allowedTools?.joinToString(", ") ?: "(all)"}"
            }
            recordDenial(name, arguments, outcome = "out_of_scope", reason = reason)
            // A denial comes back as an error string, not an exception, and the delegate is never
            // invoked.
            return "Error: tool '$name' is out of scope for agent '${agent.displayName}' " +
                "(${agent.id}@${agent.version}) — $reason"
        }
        // Write-capable tools: every path argument must match the scope's write globs.
        if (name in ToolScope.WRITE_TOOL_PATH_ARGS && scope.writePathGlobs != null) {
            // The key is present, because the condition above checked it.
            for (argKey in ToolScope.WRITE_TOOL_PATH_ARGS[name]!!) {
                // Arguments for which stringOrNull yields null are skipped rather than denied.
                val raw = arguments.stringOrNull(argKey) ?: continue
                // The first path outside the globs stops the call, and later paths are not
                // checked.
                if (!scope.allowsWritePath(raw)) {
                    recordDenial(
                        name, arguments, outcome = "write_path_denied",
                        reason = "outside writePathGlobs",
                    )
                    return "Error: agent '${agent.displayName}' (${agent.id}) may not write to " +
                        "'$raw' — its scope only allows paths matching " +
                        scope.writePathGlobs.joinToString(", ")
                }
            }
        }
        return delegate.execute(name, arguments)
    }

    private suspend fun recordDenial(
        name: String,
        arguments: JsonObject,
        outcome: String,
        reason: String,
    ) {
        // Without a sink, denials go unrecorded.
        val sink = audit ?: return
        // outcome is always "denied". The specific outcome and reason travel in scopeResult, for
        // example "out_of_scope:allowExec=false". An unknown descriptor falls back to "unknown",
        // DiscoveredRemote and OPAQUE.
        sink.record(
            ToolAuditEvent(
                eventName = "agent_tool_denied_scope",
                toolName = name,
                providerId = delegate.descriptor(name)?.provider?.providerId ?: "unknown",
                providerTier = delegate.descriptor(name)?.provider?.tier ?: ToolTrustTier.DiscoveredRemote,
                surface = principal?.surface ?: ToolSurfaceId.IN_APP,
                capabilities = delegate.descriptor(name)?.capabilities ?: setOf(Capability.OPAQUE),
                decision = "denied",
                argDigest = argDigest(arguments),
                principalTokenId = principal?.tokenId,
                appId = principal?.appId,
                businessId = principal?.businessId,
                traceId = principal?.traceId,
                outcome = "$outcome:$reason",
            ),
        )
    }
}
