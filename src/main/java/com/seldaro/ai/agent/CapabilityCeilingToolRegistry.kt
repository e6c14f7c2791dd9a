package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition

import kotlinx.serialization.json.JsonObject

/**
 * Per-surface capability/trust **ceiling** as a [ToolRegistry] decorator:
 *
 * - [toolDefinitions] filters to tools within the surface's `CapabilityCeiling` + trust FLOOR;
 * - [requiresApproval] defers to the wrapped registry;
 * - [descriptor] is enriched from the surface's [TaskGuardServices.descriptors];
 * - [execute] DENIES (does not dispatch) a tool whose descriptor is over the ceiling or below the
 *   floor, **by name**.
 *
 * Descriptors are resolved from the surface's own map. **An empty descriptor map means "no ceiling
 * classification available"** and the registry stays permissive, so wiring this for every surface
 * is safe and only enforces where descriptors exist.
 */
class CapabilityCeilingToolRegistry(
    internal val delegate: ToolRegistry,
    private val ctx: ExecutionContext,
) : ToolRegistry {

    override fun toolDefinitions(): List<ToolDefinition> {
        if (ctx.services.descriptors.isEmpty()) return delegate.toolDefinitions()
        return delegate.toolDefinitions().filter { permitted(it.name) }
    }

    override fun requiresApproval(toolName: String): Boolean = delegate.requiresApproval(toolName)

    override fun descriptor(toolName: String): ToolDescriptor? =
        ctx.services.descriptors[toolName] ?: delegate.descriptor(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        if (ctx.services.descriptors.isNotEmpty() && !permitted(name)) {
            return "Error: '$name' is not permitted on this surface (capability outside the " +
                "${ctx.surfaceId} ceiling)."
        }
        return delegate.execute(name, arguments)
    }

    /** `true` if [toolName]'s descriptor is within the ceiling+floor, OR has no descriptor (permissive). */
    private fun permitted(toolName: String): Boolean {
        val d = ctx.services.descriptors[toolName] ?: return true
        if (d.provider.tier.rank < ctx.policy.minProviderTier.rank) return false      // below floor
        if (!ctx.policy.capabilityCeiling.containsAll(d.capabilities)) return false   // not a subset
        return true
    }
}
