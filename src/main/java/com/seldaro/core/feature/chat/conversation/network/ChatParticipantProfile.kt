package com.seldaro.core.feature.chat.conversation.network

import kotlinx.serialization.Serializable

/**
 * A snapshot of a participant's display profile.
 */
@Serializable
data class ChatParticipantProfile(
  val userId: String = "",
  val displayName: String = "",
  val avatarUrl: String = "",
  val isOnline: Boolean = false,
  val lastSeen: Long = 0,
)
