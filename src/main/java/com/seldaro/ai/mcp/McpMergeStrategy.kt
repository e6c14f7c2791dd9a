package com.seldaro.ai.mcp

/**
 * Registry tag `McpClientProfiles` uses to pick which config entry shape
 * applies to a client.
 */
enum class McpMergeStrategy {
    CLAUDE_DESKTOP_SHAPE,
    CLAUDE_CODE_SHAPE,
    CURSOR_SHAPE,
    ZED_SHAPE,
    CONTINUE_SHAPE,
    WINDSURF_SHAPE,
    CLINE_SHAPE,
}
