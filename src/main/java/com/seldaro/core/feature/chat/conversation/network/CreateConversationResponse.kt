/*
 * Decoded reply to a create-conversation call; any field missing from the JSON falls back to its
 * default, leaving payload null.
 */
package com.seldaro.core.feature.chat.conversation.network

import com.seldaro.core.feature.chat.conversation.model.Conversation
import kotlinx.serialization.Serializable

@Serializable
data class CreateConversationResponse(
    val status: String = "",
    val message: String? = null,
    val event: String = "",
    val payload: Conversation? = null,
)
