/*
 * Tells whether a user owns a conversation or is among its comma-separated participants, so "a, b"
 * matches "b".
 */
package com.seldaro.storage.table.chat.conversation

import com.seldaro.core.feature.chat.conversation.model.Conversation

internal fun Conversation.includes(userId: String): Boolean {
    if (this.userId == userId) return true
    return participants.splitToSequence(',').any { it.trim() == userId }
}
