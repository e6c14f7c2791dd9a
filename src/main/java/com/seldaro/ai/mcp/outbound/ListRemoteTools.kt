package com.seldaro.ai.mcp.outbound

/** List the tools the remote server declares, as descriptors. */
public suspend fun McpClientSession.listRemoteTools(): List<RemoteToolSpec> = listTools()
