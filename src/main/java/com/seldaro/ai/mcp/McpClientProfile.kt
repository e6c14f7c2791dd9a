package com.seldaro.ai.mcp

/** Per-client configuration profile. */
data class McpClientProfile(
    val id: McpClientId,
    val displayName: String,
    val transport: McpTransport,
    /** Config file path keyed by OS. */
    val configPathByOs: Map<OsId, String?>,
    val mergeStrategy: McpMergeStrategy,
    val restartHint: String,
)
