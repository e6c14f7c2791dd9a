package com.seldaro.ai.mcp

/** Identifies a supported MCP client. */
enum class McpClientId {
    /**
     * Declaration order fixes each ordinal; reordering changes anything relying on it.
     */
    CLAUDE_DESKTOP,
    CLAUDE_CODE,
    CURSOR,
    ZED,
    CONTINUE_DEV,
    WINDSURF,
    CLINE,
}
