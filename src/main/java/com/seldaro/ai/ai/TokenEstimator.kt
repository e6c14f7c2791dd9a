/*
 * Estimates token counts by dividing text length by a characters-per-token figure. It uses 3.0
 * when classify judges the text to be code, and otherwise a figure chosen from the model id.
 * estimate is the core. estimateMessages adds four tokens of overhead per message and sums
 * estimate over each message's text. fitsInContext and remainingTokens compare that sum with a
 * context window. classify is public for callers as well as used internally.
 */
package com.seldaro.ai.ai

/**
 * Rough token estimation without a BPE tokenizer.
 *
 * Uses a characters-per-token divisor chosen by model id, and a denser divisor when the
 * text is classified as code (by punctuation density, bracket density, keyword hits and
 * indent ratio).
 */
object TokenEstimator {

    private const val GPT_CHARS_PER_TOKEN = 4.0
    private const val CLAUDE_CHARS_PER_TOKEN = 3.5
    private const val GEMINI_CHARS_PER_TOKEN = 4.0
    private const val MISTRAL_CHARS_PER_TOKEN = 4.0
    private const val CODE_CHARS_PER_TOKEN = 3.0

    /**
     * The model id only matters for non-code text, since code always divides by 3.0. For example,
     * 350 characters of prose with a "claude" id give 350 / 3.5 = 100, and an empty string still
     * yields 1 because of the floor.
     */
    fun estimate(text: String, modelId: String = ""): Int {
        val chatDivisor = when {
            modelId.contains("claude") -> CLAUDE_CHARS_PER_TOKEN
            modelId.contains("gemini") -> GEMINI_CHARS_PER_TOKEN
            // This branch and the else branch both give 4.0, so any unmatched id, including the
            // empty default, is treated the same way. Matching is case-sensitive.
            modelId.contains("mistral") || modelId.contains("deepseek") ||
                modelId.contains("groq") || modelId.contains("gpt") ||
                modelId == "o1" || modelId.startsWith("o1-") ||
                modelId == "o3" || modelId.startsWith("o3-") ||
                modelId == "o4" || modelId.startsWith("o4-") -> GPT_CHARS_PER_TOKEN
            else -> GPT_CHARS_PER_TOKEN
        }
        val divisor = when {
            looksLikeCode(text) -> CODE_CHARS_PER_TOKEN
            else -> chatDivisor
        }
        return (text.length / divisor).toInt().coerceAtLeast(1)
    }

    /**
     * The fold starts at four per message, and estimate never returns less than 1, so three empty
     * messages count as 12 + 3 = 15.
     */
    fun estimateMessages(messages: List<ChatMessage>, modelId: String = ""): Int =
        messages.fold(4 * messages.size) { acc, msg -> acc + estimate(extractText(msg), modelId) }

    /**
     * This checks against 90% of the window with a strict comparison, so with the default 128000
     * any estimate of 115200 or more returns false.
     */
    fun fitsInContext(messages: List<ChatMessage>, modelId: String, contextWindow: Int = 128_000): Boolean =
        estimateMessages(messages, modelId) < contextWindow * 0.9

    /**
     * This subtracts from the full window rather than 90% of it, and floors the result at zero.
     */
    fun remainingTokens(messages: List<ChatMessage>, modelId: String, contextWindow: Int = 128_000): Int =
        (contextWindow - estimateMessages(messages, modelId)).coerceAtLeast(0)

    /**
     * Classify a chunk of text so callers can branch on it.
     */
    fun classify(text: String): TextKind {
        if (text.isEmpty()) return TextKind.PROSE
        val len = text.length
        // One pass: punctuation / brackets / newlines / indented lines.
        var lines = 1
        var indentedLines = 0
        var lineStart = true
        var punct = 0
        var brackets = 0
        for (c in text) {
            when (c) {
                '\n' -> { lines++; lineStart = true }
                else -> {
                    if (lineStart) {
                        if (c == '\t' || c == ' ') indentedLines++
                        lineStart = false
                    }
                    // Every bracket character is also in the punctuation set, so bracketDensity is
                    // never above punctDensity.
                    if (c in "{}[]()<>=!&|;,:.+-*/\\\"'") punct++
                    if (c in "{}()[]") brackets++
                }
            }
        }
        val punctDensity = punct.toDouble() / len
        val bracketDensity = brackets.toDouble() / len
        val indentRatio = indentedLines.toDouble() / lines

        // Cheap keyword probe -- stops once more than 8 keywords are found.
        var keywordHits = 0
        // Stopping after nine hits is enough, because the thresholds below only test for more than
        // three hits and for zero hits.
        for (m in WORD_BOUNDARY_REGEX.findAll(text)) {
            if (m.value in CODE_KEYWORDS) keywordHits++
            if (keywordHits > 8) break
        }

        // Code needs bracket density above 1% plus either punctuation above 12% or more than three
        // keywords. For example, 200 characters with 3 brackets (1.5%) and 4 keyword hits are
        // CODE. Prose must be under all four limits. Anything else is MIXED.
        val isCode = (punctDensity > 0.12 || keywordHits > 3) && bracketDensity > 0.01
        val isProse = punctDensity < 0.05 && bracketDensity < 0.005 &&
            keywordHits == 0 && indentRatio < 0.1
        return when {
            isCode -> TextKind.CODE
            isProse -> TextKind.PROSE
            else -> TextKind.MIXED
        }
    }

    private val CODE_KEYWORDS = setOf(
        "function", "def", "class", "import", "fun", "val", "var", "let", "const",
        "if", "for", "while", "return",
    )
    private val WORD_BOUNDARY_REGEX = Regex("""\b[A-Za-z_][A-Za-z0-9_]*\b""")

    private fun looksLikeCode(text: String): Boolean = classify(text) == TextKind.CODE

    /**
     * For assistant messages, the content and each tool call's name and arguments are joined with
     * spaces, so tool calls add to the estimate. Empty content is left out.
     */
    private fun extractText(msg: ChatMessage): String = when (msg) {
        is ChatMessage.System -> msg.content
        is ChatMessage.User -> msg.content
        is ChatMessage.Tool -> msg.content
        is ChatMessage.Assistant -> buildList {
            if (msg.content.isNotEmpty()) add(msg.content)
            msg.toolCalls?.forEach { tc ->
                add(tc.function.name)
                add(tc.function.arguments.toString())
            }
        }.joinToString(" ")
    }
}
