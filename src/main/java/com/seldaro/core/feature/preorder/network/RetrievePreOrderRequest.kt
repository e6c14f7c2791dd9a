/*
 * Serializable request, visible only within its module, carrying the single pre-order id to
 * retrieve.
 */
package com.seldaro.core.feature.preorder.network

import kotlinx.serialization.Serializable

@Serializable
internal data class RetrievePreOrderRequest(
    val preOrderId: String = "",
)
