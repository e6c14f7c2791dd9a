package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import com.seldaro.ai.training.TrainingJobRecord

class AppDataRepositoryImpl internal constructor(
    private val database: SeldaroDatabase,
) : AppDataRepository {

    override suspend fun listMessageImagesForConversation(conversationId: String): List<MessageImageRecord> =
        q.listMessageImagesForConversation(conversationId).awaitAsList().map {
            MessageImageRecord(
                id = it.id, messageId = it.messageId, conversationId = it.conversationId,
                ordinal = it.ordinal, mediaType = it.mediaType, byteSize = it.byteSize,
                filePath = it.filePath, base64 = it.base64, createdAt = it.createdAt,
            )
        }

    /**
     * Rows whose file path is null are dropped, so this list can be shorter than the image rows
     * for the conversation.
     */
    override suspend fun messageImagePathsForConversation(conversationId: String): List<String> =
        q.messageImagePathsForConversation(conversationId).awaitAsList()
            .mapNotNull { it.filePath }

    override suspend fun deleteMessageImagesForConversation(conversationId: String) {
        q.deleteMessageImagesForConversation(conversationId)
    }

    override suspend fun upsertMessageEmbedding(
        messageId: String, conversationId: String, businessId: String, model: String,
        dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long,
    ) {
        // Arguments are passed by position and must stay in the query's parameter order.
        q.upsertMessageEmbedding(
            messageId, conversationId, businessId, model, dims, vector, contentHash, updatedAt,
        )
    }

    override suspend fun messageEmbeddingHashes(conversationId: String): List<MessageEmbeddingHashRow> =
        q.messageEmbeddingHashes(conversationId).awaitAsList().map {
            // Arguments are positional, so their order must match the constructor's parameter
            // order.
            MessageEmbeddingHashRow(it.messageId, it.contentHash, it.model)
        }

    override suspend fun listMessageEmbeddings(
        conversationId: String?, businessId: String?,
    ): List<MessageEmbeddingRecord> {
        // A conversation id takes precedence, so the business id is ignored whenever both are
        // given. With neither, the result is an empty list rather than every embedding.
        return when {
            conversationId != null -> q.listMessageEmbeddingsForConversation(conversationId).awaitAsList().map {
                MessageEmbeddingRecord(
                    messageId = it.messageId, model = it.model, dims = it.dims, vector = it.vector,
                    conversationId = it.conversationId, seq = it.seq, turnId = it.turnId,
                    role = it.role, content = it.content,
                )
            }
            businessId != null -> q.listMessageEmbeddingsForBusiness(businessId).awaitAsList().map {
                MessageEmbeddingRecord(
                    messageId = it.messageId, model = it.model, dims = it.dims, vector = it.vector,
                    conversationId = it.conversationId, seq = it.seq, turnId = it.turnId,
                    role = it.role, content = it.content,
                )
            }
            else -> emptyList()
        }
    }

    override suspend fun deleteMessageEmbeddingsForConversation(conversationId: String) {
        q.deleteMessageEmbeddingsForConversation(conversationId)
    }

    // Locks the job row, then inserts only if no job with this id exists yet; both steps
    // run in one transaction. Returns false when the job was already present.
    override suspend fun insertTrainingJob(job: TrainingJobRecord): Boolean =
        database.transactionWithResult {
            q.lockTrainingJob(job.id)
            // The labeled return ends only the transaction block, yielding false without reaching
            // the insert.
            if (q.selectTrainingJob(job.id).awaitAsOneOrNull() != null) return@transactionWithResult false
            q.insertTrainingJob(job.toRow())
            true
        }

    override suspend fun updateTrainingJob(job: TrainingJobRecord) {
        writeTrainingJob(job.toRow())
    }

}
