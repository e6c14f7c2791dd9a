package com.seldaro.ai.agent

/**
 * The default tool-token limit for this profile: COMPACT is sized for a small
 * context window, FULL for a large one.
 */
fun ToolProfile.defaultMaxToolTokens(): Int = when (this) {
    // COMPACT budgets for an 8,000-token window, FULL for 200,000.
    ToolProfile.COMPACT -> ToolBudget.maxToolTokensForWindow(8_000)
    ToolProfile.FULL -> ToolBudget.maxToolTokensForWindow(200_000)
}
