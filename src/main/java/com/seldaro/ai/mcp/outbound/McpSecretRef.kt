package com.seldaro.ai.mcp.outbound

/** A reference to a secret used for MCP server auth, resolved by [McpSecretResolver]. */
data class McpSecretRef(
    val name: String,
    val originPath: String? = null,
    val jsonPointer: String? = null,
    val credentialKey: String? = null,
)
