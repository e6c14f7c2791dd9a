/*
 * Serializable request for a business's top sellers, defaulting to five.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class TopSellersRequest(
    val businessId: String,
    val limit: Int = 5
)
