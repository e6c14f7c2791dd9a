/*
 * Serializable tier lookup fields; both identifiers are optional and default to null.
 */
package com.seldaro.core.feature.pricing.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrievePriceTierRequest(
    val priceRuleId: String? = null,
    val productId: String? = null,
)
