package com.seldaro.core.feature.chat.conversation.model

import kotlinx.serialization.Serializable

/**
 * Conversation category. Each entry's [value] is the same as its enum name.
 */
@Serializable
enum class ConversationType(val value: String) {
  /**
   * Serialization uses the entry name rather than value, so renaming an entry changes the wire
   * format.
   */
  PEER(value = "PEER"),
  SUPPORT(value = "SUPPORT"),
  BUSINESS(value = "BUSINESS"),
  GROUP(value = "GROUP"),
  CHANNEL(value = "CHANNEL"),
  COUNSELING(value = "COUNSELING"),
  PROJECT(value = "PROJECT");
}
