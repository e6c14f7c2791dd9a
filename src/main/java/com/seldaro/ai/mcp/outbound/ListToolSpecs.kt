/*
 * Fetches the tool specs the remote server exposes through the session's listTools call.
 */
package com.seldaro.ai.mcp.outbound

internal suspend fun listToolSpecs(session: McpClientSession): List<RemoteToolSpec> =
    session.listTools()
