/*
 * Serialized reply carrying a status, a message and a list of order items; absent fields take
 * their defaults, but payload may still decode as null.
 */
package com.seldaro.core.feature.order.network

import com.seldaro.core.feature.order.model.OrderItem
import kotlinx.serialization.Serializable

@Serializable
data class OrderItemListResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: List<OrderItem>? = emptyList(),
)
