package com.seldaro.ai.mcp.outbound

/**
 * Connection errors are returned as Result.failure, per the connect contract.
 */
interface McpClientSessionFactory {
    /**
     * Connects to [manifest] and returns a session ready for
     * `listTools` / `callTool`, or `Result.failure` when the
     * connection can't be established.
     */
    suspend fun connect(manifest: McpServerManifest): Result<McpClientSession>
}
