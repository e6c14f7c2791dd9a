/*
 * Turns one model call's token counts into a ModelCallRecord and inserts it through
 * AppDataRepository. The local flag defaults to membership in a fixed set of provider ids, and the
 * timestamp defaults to the clock at call time. Repository errors are caught and logged as
 * warnings instead of reaching the caller.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.ModelCallRecord
import com.seldaro.ai.platform.Logger
import kotlin.time.Clock

/**
 * Records token usage of model calls as ModelCallRecord rows. Failures are logged, not thrown.
 */
class UsageRecorder(private val repository: AppDataRepository) {

    /**
     * A row is skipped only when both counts are zero or below. One positive count is enough to
     * insert, and a negative other count is clamped, so (-5, 120) stores 0 input and 120 output.
     */
    suspend fun record(
        source: UsageSource,
        providerId: String,
        modelId: String,
        inputTokens: Long,
        outputTokens: Long,
        isLocal: Boolean = isLocalProvider(providerId),
        createdAt: Long = Clock.System.now().toEpochMilliseconds(),
    ) {
        // Skip rows without any token usage.
        if (inputTokens <= 0 && outputTokens <= 0) return
        runCatching {
            repository.insertModelCall(
                ModelCallRecord(
                    createdAt = createdAt,
                    source = source.wire,
                    providerId = providerId,
                    modelId = modelId,
                    inputTokens = inputTokens.coerceAtLeast(0),
                    outputTokens = outputTokens.coerceAtLeast(0),
                    isLocal = isLocal,
                )
            )
        }.onFailure { Logger.w(TAG, "record($source/$modelId) failed: ${it.message}") }
    }

    companion object {
        private const val TAG = "UsageRecorder"
        /**
         * Matching is by exact string, so any other id, including a different casing, counts as
         * non-local.
         */
        val LOCAL_PROVIDER_IDS = setOf("seldaro-local", "ollama", "local-ml")
        fun isLocalProvider(providerId: String): Boolean = providerId in LOCAL_PROVIDER_IDS
    }
}
