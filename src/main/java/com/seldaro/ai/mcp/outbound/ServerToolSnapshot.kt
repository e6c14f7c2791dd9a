package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.CanonicalTool

/**
 * A server's advertised tools, re-advertised under collision-safe names.
 *
 * Carries no trust tier or declared annotations.
 */
public data class ServerToolSnapshot(
    val serverId: String,
    /** This server's namespace — the only thing distinguishing two servers that named a tool alike. */
    val namespace: String,
    val status: McpServerStatus,
    val tools: List<CanonicalTool>,
    /** When the server became degraded; null for a snapshot that was never degraded. */
    val degradedSinceMs: Long? = null,
    val lastError: String? = null,
    /** Fingerprint of the surface this entry was built from; empty by default. */
    val surfaceFingerprint: String = "",
)
