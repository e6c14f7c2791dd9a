/*
 * Serializable request body whose one field, defaulted when absent during decoding, holds a
 * pre-order identifier.
 */
package com.seldaro.core.feature.preorder.network

import kotlinx.serialization.Serializable

@Serializable
data class FulfillPreOrderRequest(
    val preOrderId: String = "",
)
