/*
 * Carries fetched conversations and unread counts keyed by string; every field has a default, so
 * absent keys decode as empty or null.
 */
package com.seldaro.core.feature.chat.conversation.network

import com.seldaro.core.feature.chat.conversation.model.Conversation
import kotlinx.serialization.Serializable

@Serializable
data class FetchConversationResponse(
    val status: String = "",
    val message: String? = null,
    val event: String = "",
    val payload: List<Conversation> = emptyList(),
    val unreadCounts: Map<String, Int> = emptyMap()
)
