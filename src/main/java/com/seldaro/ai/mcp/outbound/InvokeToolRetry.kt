/*
 * Makes one tool call by the spec's wire name, the same call that invokeToolAttempt makes.
 */
package com.seldaro.ai.mcp.outbound

import kotlinx.serialization.json.JsonObject

internal suspend fun invokeToolRetry(
    session: McpClientSession,
    spec: RemoteToolSpec,
    arguments: JsonObject,
): RemoteCallResult = session.callTool(spec.wireName, arguments)
