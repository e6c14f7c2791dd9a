/*
 * Maps a message to a TaskClass by testing keyword sets in a fixed priority order and returning on
 * the first hit: trivial, research, reasoning, coding, then GENERAL. The local sets use plain
 * substring matching, while the trivial and hard sets come from AutoRouter and go through its
 * containsKeyword.
 */
package com.seldaro.ai.ai.routing

/**
 * Heuristic-based task classifier built on keyword and pattern checks.
 */
object TaskClassifier {

    /**
     * Entries are raw substrings, so their spaces count: "recent " does not match "recently".
     */
    internal val RESEARCH_KEYWORDS = setOf(
        "latest", "newest", "release notes", "changelog", "what's new", "whats new",
        "documentation for", "docs for", "how do i use", "compare ", " vs ",
        "look up", "search for", "find out", "best practice", "current version",
        "as of 2026", "recent ",
    )

    internal val REASONING_KEYWORDS = setOf(
        "why ", "debug", "root cause", "trade-off", "tradeoff",
        "analyze", "analyse", "prove", "optimi", "bottleneck",
        "explain why", "reason about",
    )

    /**
     * Plain substring matching means "fix " also hits "prefix the".
     */
    internal val CODING_KEYWORDS = setOf(
        "implement", "write a", "write the", "write some", "add a ", "add an ",
        "create a", "fix ", "function", "method", "class ",
        "unit test", "write tests", "stack trace",
        ".kt", ".ts", ".tsx", ".py", ".java", ".js", ".rs", ".go", ".swift",
    )

    /** Returns the most-likely class for [message]. Never returns null; defaults to GENERAL. */
    fun classify(message: String): TaskClass {
        // Lowercasing once makes every keyword check case-insensitive, which relies on all entries
        // being lowercase.
        val lower = message.lowercase()
        // Trivial wins first.
        if (AutoRouter.TRIVIAL_KEYWORDS.any { AutoRouter.containsKeyword(lower, it) }) return TaskClass.TRIVIAL

        // Research: fresh-knowledge phrasing or links.
        if (RESEARCH_KEYWORDS.any { lower.contains(it) }) return TaskClass.RESEARCH
        if (lower.contains("http://") || lower.contains("https://")) return TaskClass.RESEARCH

        // Explicit "hard reasoning" asks.
        if (AutoRouter.HARD_KEYWORDS.any { AutoRouter.containsKeyword(lower, it) }) return TaskClass.REASONING
        // Order decides ties: "why does this .kt fail" hits "why " and returns REASONING before
        // the coding checks see ".kt".
        if (REASONING_KEYWORDS.any { lower.contains(it) }) return TaskClass.REASONING

        // Code-shaped turns.
        if (message.contains("```") || CODING_KEYWORDS.any { lower.contains(it) }) {
            return TaskClass.CODING
        }

        return TaskClass.GENERAL
    }
}
