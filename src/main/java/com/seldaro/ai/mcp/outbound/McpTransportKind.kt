/*
 * Lists the three transport kinds an MCP server connection can name.
 */
package com.seldaro.ai.mcp.outbound

enum class McpTransportKind { STDIO, SSE, STREAMABLE_HTTP }
