/*
 * Resolves descriptors for a registry's tools and wraps a base registry for one surface.
 * descriptorsFor keeps the registry's own descriptor for each tool and otherwise classifies it
 * from its name, description, schema, provider and builtin capabilities. toolStackFor packs
 * surface, principal, services and policy into one ExecutionContext and passes it with the base to
 * buildToolRegistry.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * Builds the tool dispatch pipeline for a surface on top of a base [ToolRegistry].
 */
fun descriptorsFor(
    registry: ToolRegistry,
    provider: ToolProviderIdentity = AgentToolSource.AGENT_PROVIDER,
): Map<String, ToolDescriptor> = registry.toolDefinitions().associate { def ->
    def.name to (registry.descriptor(def.name)
        ?: ToolClassifier.classify(
            name = def.name,
            description = def.description,
            inputSchema = def.parameters,
            provider = provider,
            builtinCapabilities = BuiltinToolCapabilities.of(def.name),
        ))
}

/**
 * Unless a policy is passed, the surface's own default from ToolGovernancePolicy.forSurface
 * applies.
 */
fun toolStackFor(
    base: ToolRegistry,
    surface: ToolSurfaceId,
    principal: Principal,
    jailRoots: List<String>,
    approval: ApprovalPort? = null,
    activeAgent: AgentDefinition? = null,
    chainGuard: Boolean = false,
    hookRegistry: HookRegistry? = null,
    audit: ToolAuditSink? = null,
    extraTrustedDirs: List<String> = emptyList(),
    policy: ToolGovernancePolicy = ToolGovernancePolicy.forSurface(surface),
): ToolRegistry {
    // Descriptors are built only when an approval port is given; without one the services carry an
    // empty map and no tool is classified.
    val ec = ExecutionContext(
        surfaceId = surface,
        principal = principal,
        activeAgent = activeAgent,
        chainGuard = chainGuard,
        services = ExecutionServices(
            hookRegistry = hookRegistry,
            approval = approval,
            audit = audit,
            descriptors = if (approval == null) emptyMap() else descriptorsFor(base),
            extraTrustedDirs = extraTrustedDirs,
            jailRoots = jailRoots,
        ),
        policy = policy,
    )
    return buildToolRegistry(base, ec)
}
