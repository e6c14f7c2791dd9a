package com.seldaro.core.feature.tax.network

import kotlinx.serialization.Serializable

/**
 * Single tax component.
 */
@Serializable
data class TaxComponentRequest(
    val name: String,
    val rate: Double,
    val isEnabled: Boolean = true,
)
