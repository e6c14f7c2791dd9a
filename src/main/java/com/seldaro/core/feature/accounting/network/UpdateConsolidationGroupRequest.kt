/*
 * Serializable request payload for a consolidation group, holding required ids plus optional name,
 * method and percentages keyed by string.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to their defaults, and kotlinx skips encoding defaults unless
 * encodeDefaults is enabled.
 */
@Serializable
data class UpdateConsolidationGroupRequest(
    val id: String,
    val businessId: String,
    val name: String = "",
    val method: String = "",
    val ownershipPercentage: Map<String, Double> = emptyMap(),
)
