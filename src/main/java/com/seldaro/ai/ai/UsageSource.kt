package com.seldaro.ai.ai

/**
 * Origin of a model call; [wire] is the value stored in ModelCallRecord.
 */
enum class UsageSource(val wire: String) {
    /**
     * Stored rows hold these wire strings, so renaming one leaves earlier rows with the old value.
     */
    CHAT("chat"),
    AGENT("agent"),
    COMPLETION("completion"),
    MCP("mcp"),
}
