package com.seldaro.ai.mcp

/**
 * Store for persisted MCP tool-call metrics.
 *
 * Only metadata (tool name, duration, success flag, token estimate) is passed in.
 */
interface McpMetricsStore {

    /**
     * Persist a single tool-call outcome.
     */
    suspend fun record(
        toolName: String,
        atEpochMs: Long,
        durationMs: Long,
        success: Boolean,
        tokenEstimate: Long
    )

    /**
     * Aggregate totals across all tools for calls since [sinceEpochMs].
     */
    suspend fun stats(sinceEpochMs: Long): PersistedToolTotals

    /**
     * Per-tool totals for calls since [sinceEpochMs].
     */
    suspend fun perTool(sinceEpochMs: Long): List<PersistedToolMetric>

    /** Wipe all persisted metrics. */
    suspend fun clear()
}
