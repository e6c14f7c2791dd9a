/*
 * Serializable rule whose missing properties decode to defaults: empty strings, EXACT operator and
 * weight 1.0.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class MatchRule(
    val field: String = "",
    val operator: String = "EXACT",
    val value: String = "",
    val weight: Double = 1.0
)
