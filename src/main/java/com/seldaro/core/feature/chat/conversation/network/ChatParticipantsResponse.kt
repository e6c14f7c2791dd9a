/*
 * Serializable reply whose defaults let status, message or payload be missing when decoded from
 * JSON.
 */
package com.seldaro.core.feature.chat.conversation.network

import kotlinx.serialization.Serializable

@Serializable
data class ChatParticipantsResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<ChatParticipantProfile> = emptyList()
)
