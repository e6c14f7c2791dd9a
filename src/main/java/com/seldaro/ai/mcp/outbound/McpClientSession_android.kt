/*
 * Provides this platform's outbound MCP session factory, which is always null.
 */
package com.seldaro.ai.mcp.outbound

/**
 * The deps argument is never read.
 */
fun createMcpClientSessionFactory(deps: McpClientDeps): McpClientSessionFactory? = null
