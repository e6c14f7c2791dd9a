/*
 * Lists the two transports an MCP connection can use, standard input/output or HTTP.
 */
package com.seldaro.ai.mcp

enum class McpTransport { STDIO, HTTP }
