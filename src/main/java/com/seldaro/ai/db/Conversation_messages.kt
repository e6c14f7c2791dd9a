/*
 * Carries a conversation message with the same fields as ConversationMessageRecord.
 */
package com.seldaro.ai.db

/**
 * Only toolName and toolCallsJson may be null.
 */
data class Conversation_messages(
  val id: String,
  val conversationId: String,
  val seq: Long,
  val turnId: String,
  val role: String,
  val content: String,
  val toolName: String?,
  val toolCallsJson: String?,
  val createdAt: Long,
)
