/*
 * Hands a fetched newest page of messages to the model, forwarding limit, the authoritative flag
 * and the issue time unchanged; any exception from applying still propagates after onDone.
 */
package com.seldaro.communication.message.viewModel

import com.seldaro.core.feature.chat.message.model.Message

internal suspend fun fetchNewestPage(
    model: MessageViewModel,
    conversationId: String,
    page: List<Message>,
    limit: Int,
    authoritative: Boolean,
    issuedAt: Long,
    onDone: () -> Unit
) {
    try {
        model.applyNewestPage(conversationId, page, limit, authoritative, issuedAt)
    } finally {
        // onDone runs whether or not applying the page succeeded
        onDone()
    }
}
