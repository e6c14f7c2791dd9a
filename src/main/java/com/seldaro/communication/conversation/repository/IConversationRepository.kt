package com.seldaro.communication.conversation.repository

import com.seldaro.core.feature.chat.conversation.model.Conversation
import kotlinx.coroutines.flow.StateFlow

interface IConversationRepository {
    val searchQuery: StateFlow<String>
    val allConversations: StateFlow<ArrayList<Conversation>>
    val conversation: StateFlow<Conversation?>
    val editConversation: StateFlow<Conversation?>

    /** Unread message count per conversation id; a conversation without unread messages is absent. */
    val unreadCounts: StateFlow<Map<String, Int>>

    fun setEditConversation(conversation: Conversation?)
    fun selectConversation(conversation: Conversation?)
    fun setUnread(conversationId: String, count: Int)

    /**
     * Puts every flow back to its initial value.
     */
    fun reset()
}
