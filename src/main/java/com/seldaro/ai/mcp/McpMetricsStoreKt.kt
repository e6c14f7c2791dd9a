/*
 * Declares file-private constants for a logging tag and tool-call retention.
 */
@file:JvmName("McpMetricsStoreKt")

package com.seldaro.ai.mcp

private const val TAG = "McpMetricsStore"

private const val TOOL_CALL_RETENTION_DAYS = 365L

/**
 * 24 × 60 × 60 × 1000 milliseconds.
 */
private const val MILLIS_PER_DAY = 86_400_000L
