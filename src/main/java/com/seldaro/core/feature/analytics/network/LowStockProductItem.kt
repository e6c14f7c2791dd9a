/*
 * Serializable product row with its stock count and price; any field missing from the input
 * decodes to an empty string or zero.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class LowStockProductItem(
    val productId: String = "",
    val productName: String = "",
    val currentStock: Long = 0L,
    val price: Long = 0L
)
