package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

/**
 * One row in the top products list.
 */
@Serializable
data class TopProductItem(
    val productId: String = "",
    val productName: String = "",
    val quantity: Long = 0L,
    val revenue: Long = 0L
)
