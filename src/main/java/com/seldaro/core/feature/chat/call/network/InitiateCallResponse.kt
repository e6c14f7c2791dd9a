package com.seldaro.core.feature.chat.call.network

import com.seldaro.core.feature.chat.call.model.Call
import kotlinx.serialization.Serializable

/**
 * Generic response envelope from the backend for call operations.
 */
@Serializable
data class InitiateCallResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Call? = null
)
