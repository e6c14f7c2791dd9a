package com.seldaro.ai.mcp.outbound

/**
 * Configuration for the outbound MCP client stack.
 */
data class McpOutboundConfig(
    val enabled: Boolean = false,
    val autoEnableDiscovered: Boolean = false,
    val maxConcurrentConnects: Int = 3,
    val breakerFailureThreshold: Int = 3,
    val breakerInitialBackoffMs: Long = 30_000L,
    val breakerMaxBackoffMs: Long = 15 * 60_000L,
    val callTimeoutMs: Long = 60_000L,
    /**
     * Timeout for connect and list setup steps, kept shorter than [callTimeoutMs].
     */
    val connectTimeoutMs: Long = 15_000L,
    val listTimeoutMs: Long = 15_000L,
) {
    /**
     * Both counts must be at least 1, and require throws IllegalArgumentException at construction
     * otherwise, so a bad config fails before any stack is built.
     */
    init {
        require(maxConcurrentConnects >= 1) { "maxConcurrentConnects must be at least 1" }
        require(breakerFailureThreshold >= 1) { "breakerFailureThreshold must be at least 1" }
    }
}
