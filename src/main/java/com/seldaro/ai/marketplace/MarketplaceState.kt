/*
 * Immutable marketplace snapshot; the defaults mean not loading, no error, no listings and Agent
 * kind.
 */
package com.seldaro.ai.marketplace

data class MarketplaceState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val listings: List<MarketplaceListing> = emptyList(),
    val kind: MarketplaceKind = MarketplaceKind.Agent
)
