/*
 * Serializable pre-order cancellation payload whose empty-string defaults let decoding succeed
 * when either key is missing.
 */
package com.seldaro.core.feature.preorder.network

import kotlinx.serialization.Serializable

@Serializable
data class CancelPreOrderRequest(
    val preOrderId: String = "",
    val reason: String = ""
)
