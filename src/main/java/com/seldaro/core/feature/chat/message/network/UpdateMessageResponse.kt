/*
 * Describes a decoded reply to a message update: status text, an event name and the changed
 * Message, each with a default when the key is absent.
 */
package com.seldaro.core.feature.chat.message.network

import com.seldaro.core.feature.chat.message.model.Message
import kotlinx.serialization.Serializable

@Serializable
data class UpdateMessageResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Message? = null
)
