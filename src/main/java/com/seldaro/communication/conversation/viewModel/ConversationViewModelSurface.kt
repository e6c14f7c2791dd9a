package com.seldaro.communication.conversation.viewModel

import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.storage.table.chat.conversation.ConversationDatabaseTable

/**
 * Persists [conversation] on-device and reloads the in-memory inbox from
 * storage.
 */
internal suspend fun ConversationViewModel.surfaceConversation(conversation: Conversation) {
    // The insert must complete before the reload, or the reloaded inbox could miss this
    // conversation.
    ConversationDatabaseTable().insert(conversation)
    loadFromStorage()
}
