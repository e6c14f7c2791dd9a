@file:JvmName("ConversationViewModelKt")

package com.seldaro.communication.conversation.viewModel

import com.seldaro.core.feature.chat.conversation.model.Conversation

private const val TAG = "ConversationViewModel"

/**
 * Whether this conversation includes [userId] — either as its owner or inside
 * its comma-separated participants string.
 */
internal fun Conversation.includes(userId: String): Boolean {
    // A blank id matches nothing, even a blank owner or participant entry.
    if (userId.isBlank()) return false
    if (this.userId == userId) return true
    // Entries are trimmed, so "a, b" includes "b".
    return participants.splitToSequence(',').any { it.trim() == userId }
}
