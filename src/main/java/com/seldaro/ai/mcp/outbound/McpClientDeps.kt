package com.seldaro.ai.mcp.outbound

/**
 * Wire-up needed to construct real outbound clients. Carries the
 * [McpSecretResolver] plus client-wide tunables, and is handed to
 * [createMcpClientSessionFactory].
 */
data class McpClientDeps(
    val secretResolver: McpSecretResolver,
    /** ms. Connect timeout. */
    val connectTimeoutMs: Long = 15_000,
    /** ms. Per-call timeout for `tools/list` round-trips. */
    val listTimeoutMs: Long = 15_000,
    /** ms. Per-call timeout for `tools/call` round-trips. */
    val callTimeoutMs: Long = 60_000,
)
