package com.seldaro.ai.agent

/** Ceilings a tool surface imposes. */
data class ToolGovernancePolicy(
    /** Trust policy the surface acts under; defaults to [TrustPolicy.DEFAULT]. */
    val trust: TrustPolicy = TrustPolicy.DEFAULT,
    val profile: ToolProfile? = null,
    val capabilityCeiling: Set<Capability>,
    val minProviderTier: ToolTrustTier = ToolTrustTier.DiscoveredRemote,
    val allowedEgressHosts: Set<String> = emptySet(),
    val allowedMcpNamespaces: Set<String>? = null,
) {
    /**
     * Properties initialize in declaration order, so the ceilings must stay above LOCKED_DOWN,
     * which reads READ_ONLY_CEILING.
     */
    companion object {
        /** Every non-[Capability.OPAQUE] capability. */
        private val FULL: Set<Capability> = Capability.entries.toSet() - Capability.OPAQUE

        /** [FULL] minus the [TrustPolicy.PRIVILEGED] capabilities, for external callers. */
        private val FULL_UNPRIVILEGED: Set<Capability> = FULL - TrustPolicy.PRIVILEGED

        /** Index and path reads only. */
        private val READ_ONLY_CEILING: Set<Capability> = setOf(Capability.PATH_READ, Capability.INDEX_READ)

        /** The most-locked-down baseline. */
        val LOCKED_DOWN: ToolGovernancePolicy = ToolGovernancePolicy(
            trust = TrustPolicy.DEFAULT,
            profile = ToolProfile.COMPACT,
            capabilityCeiling = READ_ONLY_CEILING,
            minProviderTier = ToolTrustTier.FirstPartyBuiltin,
            allowedEgressHosts = emptySet(),
            allowedMcpNamespaces = emptySet(),
        )

        /**
         * The `when` is exhaustive over ToolSurfaceId, so a new surface will not compile until it
         * is given a policy here.
         */
        fun forSurface(surface: ToolSurfaceId): ToolGovernancePolicy = when (surface) {
            // IN_APP ceiling = everything.
            ToolSurfaceId.IN_APP -> ToolGovernancePolicy(capabilityCeiling = FULL)
            ToolSurfaceId.TASK -> ToolGovernancePolicy(capabilityCeiling = FULL)
            // HEADLESS / CLI are local processes with the full ceiling.
            ToolSurfaceId.HEADLESS -> ToolGovernancePolicy(capabilityCeiling = FULL)
            ToolSurfaceId.CLI -> ToolGovernancePolicy(capabilityCeiling = FULL)
            // MCP_HTTP / MCP_STDIO are external callers: the privileged capabilities are excluded.
            ToolSurfaceId.MCP_HTTP -> ToolGovernancePolicy(capabilityCeiling = FULL_UNPRIVILEGED)
            // Only the ceiling differs from the local surfaces; trust, tier, egress hosts and
            // namespaces keep their defaults.
            ToolSurfaceId.MCP_STDIO -> ToolGovernancePolicy(capabilityCeiling = FULL_UNPRIVILEGED)
            // LOCAL_API gets the same LOCKED_DOWN baseline as the reserved surface: index and path
            // reads only, first-party builtin providers, no egress hosts and no MCP namespaces.
            ToolSurfaceId.LOCAL_API -> LOCKED_DOWN
            // Reserved surface: locked down.
            ToolSurfaceId.MOBILE_DEEPLINK -> LOCKED_DOWN
        }
    }
}
