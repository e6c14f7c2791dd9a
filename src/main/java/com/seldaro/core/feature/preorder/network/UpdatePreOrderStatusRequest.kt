/*
 * Serializable request body pairing a pre-order id with a status, both carried as plain strings.
 */
package com.seldaro.core.feature.preorder.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePreOrderStatusRequest(
    val preOrderId: String = "",
    val status: String = "",
)
