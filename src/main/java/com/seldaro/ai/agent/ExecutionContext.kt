package com.seldaro.ai.agent

/**
 * The per-call context passed down to every [CanonicalTool].
 *
 * - [surfaceId] / [principal] / [activeAgent]: the calling surface, on whose behalf, and the
 *   running agent definition if any.
 * - [chainGuard]: a guard flag, off by default.
 * - [services]: the optional service handles the runtime passes through.
 * - [policy]: the governance policy for the call — by default derived from [surfaceId]
 *   via [ToolGovernancePolicy.forSurface].
 */
data class ExecutionContext(
    val surfaceId: ToolSurfaceId,
    val principal: Principal,
    val activeAgent: AgentDefinition? = null,
    val chainGuard: Boolean = false,
    val services: ExecutionServices = ExecutionServices(),
    val policy: ToolGovernancePolicy = ToolGovernancePolicy.forSurface(surfaceId),
)
