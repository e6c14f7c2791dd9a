/*
 * Serializable reply with status, message, event and an optional call payload; every field has a
 * default, so a missing key becomes an empty string or a null payload.
 */
package com.seldaro.core.feature.chat.call.network

import com.seldaro.core.feature.chat.call.model.Call
import kotlinx.serialization.Serializable

@Serializable
data class EndCallResponse(
        val status: String = "",
        val message: String = "",
        val event: String = "",
        val payload: Call? = null
)
