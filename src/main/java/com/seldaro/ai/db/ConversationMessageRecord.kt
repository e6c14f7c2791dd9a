/*
 * Carries one conversation message with its role, text and optional tool data.
 */
package com.seldaro.ai.db

/**
 * Only toolName and toolCallsJson may be null.
 */
data class ConversationMessageRecord(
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
