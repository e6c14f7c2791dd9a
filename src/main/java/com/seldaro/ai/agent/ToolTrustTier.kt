package com.seldaro.ai.agent

/** Where a tool came from. Higher = more trusted. */
enum class ToolTrustTier(val rank: Int) {
    /**
     * Compare tiers by rank, not ordinal, because the declaration order runs highest first.
     */
    FirstPartyBuiltin(3), FirstPartyPack(2), UserAddedLocal(1), DiscoveredRemote(0)
}
