/*
 * Holds a serializable point-in-time view of MCP tool-call metrics, with every field defaulting to
 * zero or empty.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class McpMetricsSnapshot(
    val totalCalls: Int = 0,
    val totalSuccesses: Int = 0,
    val totalFailures: Int = 0,
    val successRate: Double = 0.0,
    val avgLatencyMs: Long = 0,
    val avgLatencyPerTool: Map<String, Long> = emptyMap(),
    val toolMetrics: Map<String, ToolMetricsSummary> = emptyMap(),
    val uptimeMs: Long = 0
)
