package com.seldaro.ai.agent

/**
 * Adapts the [AgentTool] set into a [ToolSource]. Execution is delegated to the wrapped
 * [AgentTool] instances at call time.
 */
class AgentToolSource(
    /** Supplies the agent tools to expose. */
    private val agentTools: () -> List<AgentTool>,
    /** Classification overrides keyed by tool name. */
    private val classificationOverrides: Map<String, ToolClassification> = emptyMap(),
    override val priority: Int = 100,
    private val provider: ToolProviderIdentity = AGENT_PROVIDER,
) : ToolSource {
    /**
     * Matches AGENT_PROVIDER.providerId.
     */
    override val id: String = "builtin-agent"

    /**
     * The supplier is invoked on each seed, so the result reflects the tool list at that moment;
     * each entry keeps its tool and forwards execution to it.
     */
    override fun seed(): List<CanonicalTool> =
        agentTools().map { tool ->
            val name = tool.name
            // An override always wins, even over requiresApproval; classificationFor is used only
            // for names absent from the map.
            val classification = classificationOverrides[name] ?: classificationFor(name, tool.requiresApproval)
            CanonicalTool(
                name = name,
                description = tool.description,
                inputSchema = tool.inputSchema(),
                classification = classification,
                timeoutMs = tool.timeoutMs,
                requiresApproval = tool.requiresApproval,
                surfaces = AGENT_SURFACES,
                platforms = platformsFor(name),
                provider = provider,
                execute = { argsJson -> tool.execute(argsJson) },
            )
        }

    companion object {
        val AGENT_PROVIDER =
            ToolProviderIdentity(
                providerId = "builtin-agent",
                displayName = "Acme Assistant",
                tier = ToolTrustTier.FirstPartyBuiltin,
                origin = ProviderOrigin.BUILTIN,
            )
    }
}
