/*
 * Fetches the prompt specs the remote server offers through this session.
 */
package com.seldaro.ai.mcp.outbound

internal suspend fun listPromptSpecs(session: McpClientSession): List<RemotePromptSpec> =
    session.listPrompts()
