/*
 * Immutable conversation record carrying title, message count, business and workspace ids, and
 * private_mode.
 */
package com.seldaro.ai.db

data class Conversations(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messageCount: Long,
    val businessId: String,
    val workspaceId: String,
    val private_mode: Long
)
