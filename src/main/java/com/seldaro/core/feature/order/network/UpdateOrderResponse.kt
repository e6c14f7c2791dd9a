/*
 * Holds the result of an order update; any field missing from the input decodes to status SUCCESS,
 * an empty message and a null payload.
 */
package com.seldaro.core.feature.order.network

import com.seldaro.core.feature.order.model.Order
import kotlinx.serialization.Serializable

@Serializable
data class UpdateOrderResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: Order? = null
)
