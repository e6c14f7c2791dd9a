package com.seldaro.ai.viewmodel

/** Conversation session — a chat conversation. */
data class ConversationSession(
    val id: String,
    val title: String,
    val createdAt: Long,
    val messageCount: Int,
    /** Whether the session was opened in private mode. Fixed at creation. */
    val privateMode: Boolean = false,
)
