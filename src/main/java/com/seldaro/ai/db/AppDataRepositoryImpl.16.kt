package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne

class AppDataRepositoryImpl : AppDataRepository {

    /**
     * isLocal is an integer column; only exactly 1 maps to true, so any other stored value reads
     * as false.
     */
    override suspend fun modelCallsSince(since: Long): List<ModelCallRecord> =
        q.modelCallsSince(since).awaitAsList().map {
            ModelCallRecord(
                createdAt = it.createdAt,
                source = it.source,
                providerId = it.providerId,
                modelId = it.modelId,
                inputTokens = it.inputTokens,
                outputTokens = it.outputTokens,
                isLocal = it.isLocal == 1L,
            )
        }

    /**
     * SUM over zero matching rows gives NULL, so local-call and token totals default to 0 while
     * totalCalls is always a count.
     */
    override suspend fun modelCallStatsSince(since: Long): ModelCallStats {
        val r = q.modelCallStatsSince(since).awaitAsOne()
        return ModelCallStats(
            totalCalls = r.totalCalls,
            localCalls = r.localCalls ?: 0,
            totalInputTokens = r.totalInputTokens ?: 0,
            totalOutputTokens = r.totalOutputTokens ?: 0,
        )
    }

    override suspend fun modelCallsByModelSince(since: Long): List<ModelCallGroup> =
        q.modelCallsByModelSince(since).awaitAsList().map {
            ModelCallGroup(
                modelId = it.modelId,
                providerId = it.providerId,
                isLocal = it.isLocal == 1L,
                calls = it.calls,
                inputTokens = it.inputTokens,
                outputTokens = it.outputTokens,
            )
        }

    override suspend fun countModelCalls(): Long = q.countModelCalls().awaitAsOne()

    override suspend fun insertToolCall(
        createdAt: Long,
        toolName: String,
        durationMs: Long,
        success: Boolean,
        tokenEstimate: Long,
    ) {
        // Success is stored as an integer, 1 for true and 0 for false, matching the `== 1L` reads
        // used for flags here.
        q.insertToolCall(
            createdAt = createdAt,
            toolName = toolName,
            durationMs = durationMs,
            success = if (success) 1L else 0L,
            tokenEstimate = tokenEstimate,
        )
    }

    /**
     * SQL aggregates over zero matching rows give NULL, so each is defaulted to 0. A firstCallAt
     * of 0 therefore means no call since `since` and cannot be told apart from a real timestamp of
     * 0.
     */
    override suspend fun toolCallStatsSince(since: Long): ToolCallStats {
        val r = q.toolCallStatsSince(since).awaitAsOne()
        return ToolCallStats(
            totalCalls = r.totalCalls,
            successCalls = r.successCalls ?: 0,
            totalDurationMs = r.totalDurationMs ?: 0,
            totalTokenEstimate = r.totalTokenEstimate ?: 0,
            firstCallAt = r.firstCallAt ?: 0,
        )
    }

    override suspend fun toolCallsByToolSince(since: Long): List<ToolCallGroup> =
        q.toolCallsByToolSince(since).awaitAsList().map {
            ToolCallGroup(
                toolName = it.toolName,
                calls = it.calls,
                successes = it.successes,
                totalDurationMs = it.totalDurationMs,
                maxDurationMs = it.maxDurationMs,
                minDurationMs = it.minDurationMs,
                totalTokenEstimate = it.totalTokenEstimate,
            )
        }

    override suspend fun countToolCalls(): Long = q.countToolCalls().awaitAsOne()

    override suspend fun deleteToolCallsBefore(before: Long) {
        q.deleteToolCallsBefore(before)
    }

    override suspend fun clearToolCalls() {
        q.clearToolCalls()
    }

    override suspend fun upsertChunkEmbedding(
        chunkId: Long,
        model: String,
        dims: Long,
        vector: ByteArray,
        contentHash: String,
        updatedAt: Long,
    ) {
        // Arguments are positional, so their order must match the query's parameter order.
        q.upsertChunkEmbedding(chunkId, model, dims, vector, contentHash, updatedAt)
    }

    override suspend fun embeddingHashesForDirectory(directoryId: Long): List<EmbeddingHashRow> =
        q.getEmbeddingHashes(directoryId).awaitAsList().map {
            EmbeddingHashRow(
                chunkId = it.chunkId,
                contentHash = it.contentHash,
                model = it.model,
            )
        }
}
