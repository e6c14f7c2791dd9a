package com.seldaro.ai.mcp.outbound

/**
 * Per-server connection state. Degraded tools stay offered until the grace period expires;
 * Failed servers offer no tools.
 */
enum class McpServerStatus { Connected, Degraded, Failed }
