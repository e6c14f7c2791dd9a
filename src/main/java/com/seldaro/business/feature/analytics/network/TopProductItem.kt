/*
 * Serializable record of one product's id, name, quantity and revenue, with quantity and revenue
 * held as whole-number Long values.
 */
package com.seldaro.business.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class TopProductItem(
    val productId: String,
    val productName: String,
    val quantity: Long,
    val revenue: Long
)
