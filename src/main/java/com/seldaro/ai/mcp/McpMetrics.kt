package com.seldaro.ai.mcp

import kotlinx.coroutines.flow.StateFlow

/**
 * Platform metrics aggregator + lifetime query surface.
 */
interface McpMetrics {
    val metricsFlow: StateFlow<McpMetricsSnapshot>
    val recentCallsFlow: StateFlow<List<ToolCallRecord>>

    fun recordToolCall(
        toolName: String,
        durationMs: Long,
        success: Boolean,
        error: String? = null,
        result: String? = null,
    )

    fun snapshotJson(): String
    fun snapshot(): McpMetricsSnapshot
    fun reset()

    /**
     * Persisted MCP aggregates for a lifetime view, or null when unavailable.
     */
    suspend fun lifetimeSnapshot(): McpLifetimeSnapshot? = null
}
