package com.seldaro.ai.agent

/**
 * Trust/consent policy.
 *
 * [PRIVILEGED] names the capabilities that cannot be granted below `FirstPartyBuiltin`.
 * [TrustPolicy] validates its [perTier] map in `init` and throws [IllegalArgumentException] on any
 * attempt to grant a privileged capability to a tier below `FirstPartyBuiltin`. As a `data class`,
 * `.copy(...)` runs through the same validation.
 *
 * @property perTier        the capabilities each trust tier is trusted for.
 * @property defaultGate    the [GateKind] applied per tier; [defaultGateFor] falls back to
 *                          [GateKind.Deny] for a tier without an entry.
 * @property maxArgBytes    upper bound for a call's serialized argument payload, in bytes.
 * @property allowedEgressHosts  network-egress allowlist, empty by default.
 * @property allowSampling     whether an MCP server may request an LLM completion. Off by default.
 * @property allowRootsList    whether the tenant's data roots may be advertised to an MCP server.
 *                          Off by default.
 * @property allowElicitation  whether an MCP server may ask the user for structured input. Off by
 *                          default.
 */
data class TrustPolicy(
    val perTier: Map<ToolTrustTier, Set<Capability>> = DEFAULT_TIER_CAPABILITIES,
    val defaultGate: Map<ToolTrustTier, GateKind> = DEFAULT_TIER_GATES,
    val maxArgBytes: Int = 8 * 1024,
    val allowedEgressHosts: Set<String> = emptySet(),
    val allowSampling: Boolean = false,
    val allowRootsList: Boolean = false,
    val allowElicitation: Boolean = false,
) {
    init {
        // Fail-closed at construction: [PRIVILEGED] caps cannot be granted below FirstPartyBuiltin.
        // Validated in `init` so `data class.copy()` and the companion DEFAULT below both run the
        // same check.
        for ((tier, caps) in perTier) {
            // Skipping this tier is what lets DEFAULT pass the check, since BUILTIN_CAPABILITIES
            // contains all four PRIVILEGED capabilities.
            if (tier == ToolTrustTier.FirstPartyBuiltin) continue
            // Example: UserAddedLocal mapped to {PATH_READ, SECRET_READ} gives violating =
            // {SECRET_READ}, so construction throws.
            val violating = caps intersect PRIVILEGED
            // Throws IllegalArgumentException on the first offending tier met while iterating, so
            // any later offending tiers go unreported.
            require(violating.isEmpty()) {
                "TrustPolicy would grant $violating to $tier. " +
                    "Capabilities in TrustPolicy.PRIVILEGED are reserved to FirstPartyBuiltin " +
                    "and cannot be held by any lower tier — not even behind a prompt."
            }
        }
    }

    /** The capabilities granted to `tier`; tiers other than FirstPartyBuiltin never get [PRIVILEGED] ones. */
    fun capabilitiesFor(tier: ToolTrustTier): Set<Capability> {
        // A tier absent from perTier gets an empty set rather than an error, in step with
        // defaultGateFor falling back to Deny.
        val granted = perTier[tier] ?: emptySet()
        // FirstPartyBuiltin is the only tier permitted to hold PRIVILEGED caps (enforced in init);
        // every other tier has them stripped here as well.
        return if (tier == ToolTrustTier.FirstPartyBuiltin) granted else granted - PRIVILEGED
    }

    /** The gate a tool on `tier` gets when it didn't bring its own. */
    fun defaultGateFor(tier: ToolTrustTier): GateKind =
        defaultGate[tier] ?: GateKind.Deny

    /**
     * DEFAULT must stay the last property here. Companion properties initialise in declaration
     * order, and TrustPolicy() reads DEFAULT_TIER_CAPABILITIES and DEFAULT_TIER_GATES as default
     * arguments. Declared earlier, those would still be null.
     */
    companion object {
        /** Capabilities the policy refuses to grant below `FirstPartyBuiltin`. */
        val PRIVILEGED: Set<Capability> = setOf(
            Capability.PROCESS_EXEC,
            Capability.PATH_WRITE,
            Capability.PATH_DELETE,
            Capability.SECRET_READ,
        )

        /**
         * The capability set a `FirstPartyBuiltin` tool gets by virtue of its trust tier: every
         * capability [Capability] models except [com.seldaro.ai.agent.Capability.OPAQUE], including
         * the [PRIVILEGED] ones.
         */
        private val BUILTIN_CAPABILITIES: Set<Capability> =
            Capability.entries.toSet() - Capability.OPAQUE

        /** Tenant-scoped capabilities for a `FirstPartyPack` tool. */
        private val PACK_CAPABILITIES: Set<Capability> = setOf(
            Capability.TENANT_READ,
            Capability.TENANT_WRITE,
            Capability.NETWORK_EGRESS,
        )

        /** Minimum useful set for a freshly-added local (user-loaded binary) tool. */
        private val USER_LOCAL_CAPABILITIES: Set<Capability> = setOf(
            Capability.PATH_READ,
            Capability.INDEX_READ,
        )

        /** Default capabilities per tier. */
        val DEFAULT_TIER_CAPABILITIES: Map<ToolTrustTier, Set<Capability>> = mapOf(
            ToolTrustTier.FirstPartyBuiltin to BUILTIN_CAPABILITIES,
            ToolTrustTier.FirstPartyPack to PACK_CAPABILITIES,
            ToolTrustTier.UserAddedLocal to USER_LOCAL_CAPABILITIES,
            ToolTrustTier.DiscoveredRemote to setOf(Capability.OPAQUE),
        )

        /** Default gate per tier. */
        val DEFAULT_TIER_GATES: Map<ToolTrustTier, GateKind> = mapOf(
            ToolTrustTier.FirstPartyBuiltin to GateKind.Allow,
            ToolTrustTier.FirstPartyPack to GateKind.PromptOnceRemember,
            ToolTrustTier.UserAddedLocal to GateKind.PromptOnceRemember,
            ToolTrustTier.DiscoveredRemote to GateKind.PromptOnceRemember,
        )

        /** Shared instance built from all defaults. */
        val DEFAULT: TrustPolicy = TrustPolicy()
    }
}
