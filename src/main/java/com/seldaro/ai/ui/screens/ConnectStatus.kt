package com.seldaro.ai.ui.screens

import com.seldaro.ai.mcp.ConnectResult
import com.seldaro.ai.mcp.McpClientProfile

/** Outcome of connecting one MCP client profile. */
internal data class ConnectStatus(val profile: McpClientProfile, val result: ConnectResult)
