/*
 * Calls the remote tool by its spec's wire name with the given arguments.
 */
package com.seldaro.ai.mcp.outbound

import kotlinx.serialization.json.JsonObject

internal suspend fun invokeToolAttempt(
    session: McpClientSession,
    spec: RemoteToolSpec,
    arguments: JsonObject,
): RemoteCallResult = session.callTool(spec.wireName, arguments)
