/*
 * Holds a decoded pre-order list reply; payload is null when the reply omits it.
 */
package com.seldaro.core.feature.preorder.network

import com.seldaro.core.feature.preorder.model.PreOrder
import kotlinx.serialization.Serializable

@Serializable
data class PreOrderListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<PreOrder>? = null
)
