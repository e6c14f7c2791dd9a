/*
 * Models the server reply to creating a chat message: three status strings plus the created
 * Message, which may be absent.
 */
package com.seldaro.core.feature.chat.message.network

import com.seldaro.core.feature.chat.message.model.Message
import kotlinx.serialization.Serializable

/**
 * Defaults on every field let decoding succeed when the reply omits any of them.
 */
@Serializable
data class CreateMessageResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Message? = null
)
