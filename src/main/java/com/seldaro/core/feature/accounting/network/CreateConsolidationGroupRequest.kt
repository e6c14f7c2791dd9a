/*
 * Request body that groups a parent business with its subsidiaries for consolidation.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Json's default settings omit fields still at their default values when encoding.
 */
@Serializable
data class CreateConsolidationGroupRequest(
    val businessId: String,
    val name: String,
    val parentBusinessId: String,
    val subsidiaryBusinessIds: List<String> = emptyList(),
    val method: String = "FULL",
    val ownershipPercentage: Map<String, Double> = emptyMap(),
)
