/*
 * Carries one conversation's title, timestamps, message count and business and workspace ids.
 */
package com.seldaro.ai.db

/**
 * privateMode defaults to false when not given.
 */
data class ConversationRecord(
  val id: String,
  val title: String,
  val createdAt: Long,
  val updatedAt: Long,
  val messageCount: Long,
  val businessId: String,
  val workspaceId: String,
  val privateMode: Boolean = false,
)
