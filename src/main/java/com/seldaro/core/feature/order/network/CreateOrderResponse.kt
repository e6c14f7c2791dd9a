/*
 * Decoded reply to order creation; a missing status decodes as SUCCESS and a missing payload as
 * null.
 */
package com.seldaro.core.feature.order.network

import com.seldaro.core.feature.order.model.Order
import kotlinx.serialization.Serializable

@Serializable
data class CreateOrderResponse(
    val status: String = "SUCCESS",
    val message: String="",
    val payload: Order? = null
)
