package com.seldaro.ai.mcp.outbound

/** Result of calling a remote MCP tool. */
data class RemoteCallResult(val text: String, val isError: Boolean)
