/*
 * Serializable labelled number; a missing field decodes to an empty label or zero.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class RevenuePoint(
    val label: String = "",
    val value: Double = 0.0,
)
