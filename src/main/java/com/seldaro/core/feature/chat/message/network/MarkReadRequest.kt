package com.seldaro.core.feature.chat.message.network

import kotlinx.serialization.Serializable

/**
 * Payload for marking messages as read up to a certain point.
 */
@Serializable
data class MarkReadRequest(
    val conversationId: String,
    val upToMessageId: Long? = null
)
