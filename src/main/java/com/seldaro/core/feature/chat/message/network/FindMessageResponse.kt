/*
 * Serializable reply carrying status, message and event strings plus an optional Customer payload.
 */
package com.seldaro.core.feature.chat.message.network

import com.seldaro.core.feature.customer.model.Customer
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when fields are absent, leaving empty strings and a null payload.
 */
@Serializable
data class FindMessageResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Customer? = null
)
