package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.ProviderOrigin
import com.seldaro.ai.agent.ToolTrustTier

data class McpServerManifest(
    val id: String,
    val namespace: String,
    val displayName: String,
    val transport: McpTransportSpec,
    val origin: ProviderOrigin = ProviderOrigin.USER_CONFIGURED,
    /** Defaults to off; a manifest is disabled unless explicitly enabled. */
    val enabled: Boolean = false,
    val discoveredFrom: String? = null
) {
    /**
     * The trust tier is derived from [origin] on every call, never stored, so no separate
     * field can claim a different tier than the origin implies.
     */
    val tier: ToolTrustTier
        get() = when (origin) {
            // This when has no else branch, so adding a ProviderOrigin value stops compilation
            // until that value is given a tier here.
            ProviderOrigin.BUILTIN -> ToolTrustTier.FirstPartyBuiltin
            ProviderOrigin.PACK -> ToolTrustTier.FirstPartyPack
            ProviderOrigin.USER_CONFIGURED -> ToolTrustTier.UserAddedLocal
            ProviderOrigin.DISCOVERED -> ToolTrustTier.DiscoveredRemote
        }
}
