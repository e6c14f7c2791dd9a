package com.seldaro.communication.message.repository

import com.seldaro.core.feature.chat.message.model.Message

/**
 * Durable store for messages.
 *
 * Operations are best-effort: the default [DatabaseMessageLocalStore] logs failures and
 * returns empty/no-op results instead of throwing (cancellation still propagates).
 */
interface MessageLocalStore {
    /**
     * The default store returns an empty list for a blank conversationId.
     */
    suspend fun load(conversationId: String): List<Message>
    suspend fun upsert(items: List<Message>)
    /**
     * The default store ignores blank and repeated ids.
     */
    suspend fun delete(ids: Collection<String>)
}
