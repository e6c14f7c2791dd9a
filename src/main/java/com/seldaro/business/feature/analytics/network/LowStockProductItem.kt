/*
 * Kotlinx-serializable record holding one product's id, name, stock count and price.
 */
package com.seldaro.business.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class LowStockProductItem(
    val productId: String,
    val productName: String,
    val currentStock: Long,
    val price: Long
)
