/*
 * Models a conversation-update reply in which every field has a default, so any key the JSON omits
 * decodes to that default instead of failing.
 */
package com.seldaro.core.feature.chat.conversation.network

import com.seldaro.core.feature.chat.conversation.model.Conversation
import kotlinx.serialization.Serializable

@Serializable
data class UpdateConversationResponse(
    val status: String = "",
    val message: String? = null,
    val event: String = "",
    val payload: Conversation? = null
)
