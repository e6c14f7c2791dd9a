/*
 * Serializable request with business and session ids, optional match rules (empty by default), and
 * a fuzzy threshold defaulting to 0.80.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class AutoMatchRequest(
    val businessId: String,
    val sessionId: String,
    val rules: List<MatchRule> = emptyList(),
    val fuzzyThreshold: Double = 0.80
)
