/*
 * Serializable message-creation request in which only clientMessageId has a default, so callers
 * must supply the other five fields.
 */
package com.seldaro.core.feature.chat.message.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateMessageRequest(
    val userId: String,
    val conversationId: String,
    val messageId: Long,
    val content: String,
    val contentType: String,
    val clientMessageId: String = "",
)
