package com.seldaro.ai.mcp.outbound

/** Read a remote resource by its descriptor's URI. */
public suspend fun McpClientSession.readRemoteResourceResult(spec: RemoteResourceSpec): RemoteCallResult? =
    readResource(spec.uri)
