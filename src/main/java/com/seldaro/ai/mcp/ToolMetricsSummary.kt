package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * Summary of tool metrics
 */
@Serializable
data class ToolMetricsSummary(
    val toolName: String,
    val callCount: Int = 0,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val avgLatencyMs: Long = 0,
    val p95LatencyMs: Long = 0,
    val maxLatencyMs: Long = 0,
    val minLatencyMs: Long = 0,
    val totalTokenEstimate: Long = 0,
    val errorRate: Double = 0.0
)
