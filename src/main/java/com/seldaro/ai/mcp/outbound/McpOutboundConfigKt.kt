@file:JvmName("McpOutboundConfigKt")

package com.seldaro.ai.mcp.outbound

/** Built-in MCP server manifests; none are bundled. */
fun builtinMcpServers(): List<McpServerManifest> = emptyList()
