package com.seldaro.ai.mcp.outbound

/** Render a remote prompt by its descriptor + arguments; missing arguments are sent as an empty map. */
public suspend fun McpClientSession.renderRemotePromptResult(
    spec: RemotePromptSpec,
    arguments: Map<String, String>? = null,
): RemoteCallResult? = getPrompt(spec.wireName, arguments ?: emptyMap())
