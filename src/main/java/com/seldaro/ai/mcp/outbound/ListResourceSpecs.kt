/*
 * Fetches the resource specs the remote server advertises over this session.
 */
package com.seldaro.ai.mcp.outbound

internal suspend fun listResourceSpecs(session: McpClientSession): List<RemoteResourceSpec> =
    session.listResources()
