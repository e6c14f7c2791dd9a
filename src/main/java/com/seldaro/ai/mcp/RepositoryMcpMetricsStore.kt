package com.seldaro.ai.mcp

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.Logger

/**
 * [McpMetricsStore] backed by the tool-call ledger in [AppDataRepository].
 *
 * On the first [record] of the process, rows older than 365 days before the recorded call are
 * pruned. Pruning is best-effort: a failure is logged and swallowed, and the row is still written.
 */
class RepositoryMcpMetricsStore(
    private val repository: AppDataRepository,
) : McpMetricsStore {

    /**
     * Per-instance flag, so each new store instance prunes again on its first record.
     */
    private var prunedThisProcess = false

    override suspend fun record(toolName: String, atEpochMs: Long, durationMs: Long, success: Boolean, tokenEstimate: Long) {
        // Prune once per process, best-effort; a failure must not stop the insert below.
        if (!prunedThisProcess) {
            // Set before the attempt, so a failed prune is never retried this process.
            prunedThisProcess = true
            // Cutoff is 365 days in milliseconds: 31,536,000,000 ms before atEpochMs.
            runCatching { repository.deleteToolCallsBefore(atEpochMs - 365L * 24L * 60L * 60L * 1_000L) }
                .onFailure { Logger.w("McpMetricsStore", "Tool-call ledger prune failed (non-fatal; rows are kept)", it) }
        }
        // Runs whether pruning was skipped, succeeded or failed; insert errors are not caught
        // here.
        repository.insertToolCall(
            createdAt = atEpochMs,
            toolName = toolName,
            durationMs = durationMs,
            success = success,
            tokenEstimate = tokenEstimate,
        )
    }

    override suspend fun stats(sinceEpochMs: Long): PersistedToolTotals {
        val t = repository.toolCallStatsSince(sinceEpochMs)
        return PersistedToolTotals(
            totalCalls = t.totalCalls,
            successCalls = t.successCalls,
            totalDurationMs = t.totalDurationMs,
            totalTokenEstimate = t.totalTokenEstimate,
            firstCallAt = t.firstCallAt,
        )
    }

    /**
     * One metric per row the repository returns, in the repository's order.
     */
    override suspend fun perTool(sinceEpochMs: Long): List<PersistedToolMetric> =
        repository.toolCallsByToolSince(sinceEpochMs).map {
            PersistedToolMetric(
                toolName = it.toolName,
                calls = it.calls,
                successes = it.successes,
                totalDurationMs = it.totalDurationMs,
                maxDurationMs = it.maxDurationMs,
                minDurationMs = it.minDurationMs,
                totalTokenEstimate = it.totalTokenEstimate,
            )
        }

    override suspend fun clear() {
        repository.clearToolCalls()
    }
}
