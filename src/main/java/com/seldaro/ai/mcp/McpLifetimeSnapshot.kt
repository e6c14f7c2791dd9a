package com.seldaro.ai.mcp

/**
 * Lifetime MCP metrics aggregates. All zeros / false by default.
 */
data class McpLifetimeSnapshot(
    val totalCalls: Long = 0,
    val totalSuccesses: Long = 0,
    val totalFailures: Long = 0,
    val successRate: Double = 0.0,
    val avgLatencyMs: Long = 0,
    val toolMetrics: Map<String, ToolMetricsSummary> = emptyMap(),
    val since: Long = 0,
    /**
     * Whether per-call latency distribution is meaningful.
     */
    val hasLatencyDistribution: Boolean = false,
)
