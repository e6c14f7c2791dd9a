/*
 * A serializable value describing one loyalty tier: its point threshold, multiplier, benefits and
 * program.
 */
package com.seldaro.core.feature.loyalty.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decoding accepts input that omits any
 * field.
 */
@Serializable
public data class LoyaltyTier(
    val name: String = "",
    val minPoints: Int = 0,
    val multiplier: Double = 1.0,
    val benefits: List<String> = emptyList(),
    val programId: String = "",
)
