package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne

/**
 * Multi-row deletes run inside database.transaction, so a failure part-way deletes nothing.
 */
class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    // ── Conversations ────────────────────────────────────────────────────────

    override suspend fun deleteConversation(id: String) {
        // Dependent rows first, parent last.
        database.transaction {
            // Images and embeddings go before messages so no image or embedding row is left
            // pointing at a deleted message.
            q.deleteMessageImagesForConversation(id)
            q.deleteMessageEmbeddingsForConversation(id)
            q.deleteMessagesForConversation(id)
            q.deleteConversation(id)
        }
    }

    // ── Messages ────────────────────────────────────────────────────────────

    override suspend fun insertConversationMessage(
        id: String,
        conversationId: String,
        seq: Long,
        turnId: String,
        role: String,
        content: String,
        toolName: String?,
        toolCallsJson: String?,
        createdAt: Long,
    ) {
        q.insertConversationMessage(
            id = id,
            conversationId = conversationId,
            seq = seq,
            turnId = turnId,
            role = role,
            content = content,
            toolName = toolName,
            toolCallsJson = toolCallsJson,
            createdAt = createdAt,
        )
    }

    override suspend fun listConversationMessages(conversationId: String): List<ConversationMessageRecord> {
        return q.listConversationMessages(conversationId)
            .awaitAsList()
            .map { it.toMessageRecord() }
    }

    /** IDs of every persisted message in [conversationId]. */
    override suspend fun persistedMessageIds(conversationId: String): Set<String> =
        q.persistedMessageIds(conversationId).awaitAsList().toSet()

    override suspend fun maxSeqForConversation(conversationId: String): Long {
        // MAX(seq) is NULL on an empty conversation; that is returned as -1.
        return q.maxSeqForConversation(conversationId).awaitAsOne().maxSeq ?: -1L
    }

    /**
     * Runs the same deletions as deleteConversation in the same order but keeps the conversation
     * row, so the conversation survives with no messages. The transaction makes it all-or-nothing.
     */
    override suspend fun clearConversationMessages(conversationId: String) {
        database.transaction {
            q.deleteMessageImagesForConversation(conversationId)
            q.deleteMessageEmbeddingsForConversation(conversationId)
            q.deleteMessagesForConversation(conversationId)
        }
    }

    override suspend fun searchConversationMessages(
        query: String,
        conversationId: String?,
        limit: Long,
    ): List<ConversationMessageRecord> {
        // Wraps the query for a LIKE substring match, e.g. "cat" becomes "%cat%".
        val pattern = "%$query%"
        // A null conversationId searches messages across every conversation. Both branches are
        // capped at the same limit.
        val rows = if (conversationId == null) {
            q.searchConversationMessages(pattern, limit).awaitAsList()
        } else {
            q.searchConversationMessagesInConversation(conversationId, pattern, limit).awaitAsList()
        }
        return rows.map { it.toMessageRecord() }
    }


    // ── Image attachments ───────────────────────────────────────────────────

    override suspend fun insertMessageImage(record: MessageImageRecord) {
        q.insertMessageImage(
            id = record.id,
            messageId = record.messageId,
            conversationId = record.conversationId,
            ordinal = record.ordinal,
            mediaType = record.mediaType,
            byteSize = record.byteSize,
            filePath = record.filePath,
            base64 = record.base64,
            createdAt = record.createdAt,
        )
    }

}
