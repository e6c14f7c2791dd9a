package com.seldaro.ai.mcp.outbound

/**
 * Resolves the secret value for an [McpSecretRef], or null when it is unavailable.
 */
interface McpSecretResolver {
    /**
     * Null means unavailable; the default resolver returns null for every ref.
     */
    suspend fun resolve(ref: McpSecretRef): String?
}
