package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.PromptMessage

/**
 * Splits the compare screen's prompt area into single-turn conversations:
 * blank lines separate prompts.
 */
internal object ComparePrompts {
    /** Upper bound on prompts per compare. */
    private const val MAX_CASES = 8

    fun parse(text: String): List<List<PromptMessage>> =
        text.replace("\r\n", "\n")
            .split(Regex("\n\\s*\n"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(MAX_CASES)
            .map { prompt -> listOf(PromptMessage("user", prompt)) }

    /** What blocks sending, or null. */
    fun error(text: String): String? {
        if (parse(text).isEmpty()) return "Enter at least one prompt."
        // Counted again from the raw text because parse already stops at MAX_CASES.
        // Whitespace-only lines also separate prompts, so "a\n \nb" is two prompts.
        val total = text.split(Regex("\n\\s*\n")).count { it.isNotBlank() }
        if (total > MAX_CASES) {
            return "At most $MAX_CASES prompts per compare; the rest would be dropped."
        }
        return null
    }
}
