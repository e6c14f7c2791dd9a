package com.seldaro.ai.viewmodel

import com.seldaro.ai.indexer.ConversationEmbeddingIndexer
import kotlinx.coroutines.delay

/**
 * The caller stays suspended for 1500 ms plus the embedding, and embedding errors never reach it.
 */
internal suspend fun requestConversationEmbed(
    indexer: ConversationEmbeddingIndexer,
    conversationId: String,
) {
    // Wait briefly, then re-embed the conversation; failures are ignored.
    delay(1500)
    runCatching { indexer.embedConversation(conversationId) }
}
