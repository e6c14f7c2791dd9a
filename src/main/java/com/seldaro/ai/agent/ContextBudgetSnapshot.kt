/*
 * Holds a snapshot of how a model's token limit is shared among the system prompt, messages and
 * retrieved chunks, and derives a fill ratio and a count of entries not dropped.
 */
package com.seldaro.ai.agent

/** Token-budget state of the current context window. */
data class ContextBudgetSnapshot(
    val modelId: String,
    val limitTokens: Int,
    val usedTokens: Int,
    val systemPrompt: ContextBudgetEntry?,
    val messages: List<ContextBudgetEntry>,
    val retrievedChunks: List<ContextBudgetEntry>,
) {
    /**
     * A limit of zero or less gives 0.0 rather than dividing by zero, and overuse clamps, so
     * 250_000 used of 200_000 reads as 1.0.
     */
    val usedRatio: Double
        get() = if (limitTokens <= 0) 0.0 else (usedTokens.toDouble() / limitTokens).coerceIn(0.0, 1.0)

    val activeMessageCount: Int get() = messages.count { !it.dropped }

    companion object {
        val EMPTY = ContextBudgetSnapshot(
            modelId = "",
            limitTokens = 200_000,
            usedTokens = 0,
            systemPrompt = null,
            messages = emptyList(),
            retrievedChunks = emptyList(),
        )
    }
}
