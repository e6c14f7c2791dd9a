package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull

/**
 * Converts generated query rows into the repository's record types; each method issues one query.
 */
class AppDataRepositoryImpl : AppDataRepository {

    // A null directoryId lists the embeddings of every directory.
    override suspend fun listEmbeddings(directoryId: Long?): List<ChunkEmbeddingRecord> =
        if (directoryId == null) {
            q.listEmbeddingsAll().awaitAsList().map {
                ChunkEmbeddingRecord(
                    chunkId = it.chunkId,
                    model = it.model,
                    dims = it.dims,
                    vector = it.vector,
                    startLine = it.startLine,
                    endLine = it.endLine,
                    name = it.name,
                    snippet = it.snippet,
                    fullPath = it.fullPath,
                    relativePath = it.relativePath,
                    language = it.language,
                )
            }
        } else {
            q.listEmbeddingsForDirectory(directoryId).awaitAsList().map {
                ChunkEmbeddingRecord(
                    chunkId = it.chunkId,
                    model = it.model,
                    dims = it.dims,
                    vector = it.vector,
                    startLine = it.startLine,
                    endLine = it.endLine,
                    name = it.name,
                    snippet = it.snippet,
                    fullPath = it.fullPath,
                    relativePath = it.relativePath,
                    language = it.language,
                )
            }
        }

    // Keyset paging: returns up to pageSize embeddings whose chunk id follows afterChunkId.
    override suspend fun listEmbeddingsPage(
        directoryId: Long?,
        afterChunkId: Long,
        pageSize: Long,
    ): List<ChunkEmbeddingRecord> =
        if (directoryId == null) {
            // The page bound is exclusive. To read the next page, pass the chunkId of the last
            // record returned.
            q.listEmbeddingsAllPaged(afterChunkId, pageSize).awaitAsList().map {
                ChunkEmbeddingRecord(
                    chunkId = it.chunkId,
                    model = it.model,
                    dims = it.dims,
                    vector = it.vector,
                    startLine = it.startLine,
                    endLine = it.endLine,
                    name = it.name,
                    snippet = it.snippet,
                    fullPath = it.fullPath,
                    relativePath = it.relativePath,
                    language = it.language,
                )
            }
        } else {
            // This filtered branch builds records with the same field-for-field mapping as the
            // unfiltered one.
            q.listEmbeddingsForDirectoryPaged(directoryId, afterChunkId, pageSize).awaitAsList().map {
                ChunkEmbeddingRecord(
                    chunkId = it.chunkId,
                    model = it.model,
                    dims = it.dims,
                    vector = it.vector,
                    startLine = it.startLine,
                    endLine = it.endLine,
                    name = it.name,
                    snippet = it.snippet,
                    fullPath = it.fullPath,
                    relativePath = it.relativePath,
                    language = it.language,
                )
            }
        }

    override suspend fun deleteEmbeddingsForFile(fileId: Long) {
        q.deleteEmbeddingsForFile(fileId)
    }

    /**
     * awaitAsOne throws unless exactly one row comes back.
     */
    override suspend fun countEmbeddings(): Long = q.countEmbeddings().awaitAsOne()

    override suspend fun upsertConversation(
        id: String,
        title: String,
        createdAt: Long,
        updatedAt: Long,
        messageCount: Long,
        businessId: String,
        workspaceId: String,
    ) {
        // Arguments are positional, so this order must match the statement's placeholder order.
        q.upsertConversation(
            id,
            title,
            createdAt,
            updatedAt,
            messageCount,
            businessId,
            workspaceId,
        )
    }

    override suspend fun updateConversationTitle(id: String, title: String, updatedAt: Long) {
        // Arguments go in the order the statement's placeholders appear, so the id comes after the
        // set values. Swapping them would still compile, because title and id are both strings.
        q.updateConversationTitle(title, updatedAt, id)
    }

    override suspend fun updateConversationCount(id: String, messageCount: Long, updatedAt: Long) {
        // The id again comes last, after the values being set.
        q.updateConversationCount(messageCount, updatedAt, id)
    }

    override suspend fun listConversations(): List<ConversationRecord> =
        q.listConversations().awaitAsList().map {
            ConversationRecord(
                id = it.id,
                title = it.title,
                createdAt = it.createdAt,
                updatedAt = it.updatedAt,
                messageCount = it.messageCount,
                businessId = it.businessId,
                workspaceId = it.workspaceId,
                privateMode = it.private_mode != 0L,
            )
        }

    // A missing conversation counts as not private.
    override suspend fun getConversationPrivateMode(id: String): Boolean =
        q.getConversationPrivateMode(id).awaitAsOneOrNull()?.let { it != 0L } ?: false

    override suspend fun setConversationPrivateMode(id: String, privateMode: Boolean, updatedAt: Long) {
        // Private mode is stored as an integer, 1 for true and 0 for false, and the readers treat
        // any non-zero value as true.
        q.setConversationPrivateMode(if (privateMode) 1L else 0L, updatedAt, id)
    }

}
