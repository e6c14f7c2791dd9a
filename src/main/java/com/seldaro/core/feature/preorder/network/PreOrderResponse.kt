/*
 * Wraps one PreOrder with status and message; payload decodes as null when absent.
 */
package com.seldaro.core.feature.preorder.network

import com.seldaro.core.feature.preorder.model.PreOrder
import kotlinx.serialization.Serializable

@Serializable
data class PreOrderResponse(
    val status: String = "",
    val message: String = "",
    val payload: PreOrder? = null
)
