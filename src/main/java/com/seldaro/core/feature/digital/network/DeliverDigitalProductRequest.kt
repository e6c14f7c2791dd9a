/*
 * Serializable request carrying the product, order, customer and business IDs for a digital
 * delivery.
 */
package com.seldaro.core.feature.digital.network

import kotlinx.serialization.Serializable

@Serializable
data class DeliverDigitalProductRequest(
    val digitalProductId: String,
    val orderId: String,
    val customerId: String,
    val businessId: String,
    val expiresAt: String = "",
)
