package com.seldaro.ai.agent

import com.seldaro.ai.mcp.ToolDispatcherImpl

/**
 * A [ToolSource] that adapts the existing [ToolDispatcherImpl] + [ToolRegistry]. Each seeded
 * tool's handler delegates by name to the dispatcher's registry view.
 */
class DispatcherToolSource(
    private val dispatcher: ToolDispatcherImpl,
    override val priority: Int = 95,
    private val provider: ToolProviderIdentity = MCP_PROVIDER
) : ToolSource {

    override val id: String = "builtin-mcp"

    // The dispatcher's registry view, used to enumerate + delegate by name.
    // Lazy so it reads the dispatcher's registry the first time the handlers actually run.
    private val leaf: ToolRegistry by lazy { dispatcher.toolRegistryView() }

    /**
     * Each dispatcher tool becomes one CanonicalTool with every authority-scope bit set. Any
     * classification other than ReadOnly counts as a side effect. The handler looks up the tool by
     * name when it runs, so seeding never touches the registry view.
     */
    override fun seed(): List<CanonicalTool> =
        dispatcher.listTools().map { tool ->
            CanonicalTool(
                name = tool.name,
                description = tool.description,
                inputSchema = tool.inputSchema,
                classification = tool.classification,
                timeoutMs = AgentTool.DEFAULT_TIMEOUT_MS,
                surfaces = mcpSurfacesFor(tool.name),
                platforms = platformsFor(tool.name),
                provider = provider,
                execute = { input -> leaf.execute(tool.name, input) }
            )
        }

    companion object {
        /**
         * Default provider for this source; its id is the same string as the source id.
         */
        val MCP_PROVIDER =
            ToolProviderIdentity(
                providerId = "builtin-mcp",
                displayName = "Seldaro AI code intelligence",
                tier = ToolTrustTier.FirstPartyBuiltin,
                origin = ProviderOrigin.BUILTIN
            )
    }
}
