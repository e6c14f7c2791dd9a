/*
 * Names the installable marketplace kinds, each with its wire string.
 */
package com.seldaro.ai.marketplace

enum class MarketplaceKind(val wire: String) {
    Agent("agent"),
    Pack("pack"),
}
