package com.seldaro.core.feature.chat.conversation.network

import kotlinx.serialization.Serializable

/** Request DTO listing the user ids whose participant profiles are wanted. */
@Serializable
data class ChatParticipantsRequest(
  val userIds: List<String> = emptyList(),
)
