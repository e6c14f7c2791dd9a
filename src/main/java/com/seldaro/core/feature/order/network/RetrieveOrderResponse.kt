/*
 * Serializable reply to an order lookup whose status defaults to SUCCESS; the orders payload may
 * be null as well as empty.
 */
package com.seldaro.core.feature.order.network

import com.seldaro.core.feature.order.model.Order
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveOrderResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: List<Order>? = emptyList(),
)
