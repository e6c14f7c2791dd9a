package com.seldaro.ai.mcp

/**
 * Platform writer that merges the MCP entry into a client's config file.
 *
 * This implementation always returns [ConnectResult.UnsupportedOnPlatform].
 */
class McpClientWriter {
    suspend fun writeConfig(
        profile: McpClientProfile,
        bearerToken: String,
        mcpUrl: String,
        executablePath: String,
    ): ConnectResult = ConnectResult.UnsupportedOnPlatform
}
