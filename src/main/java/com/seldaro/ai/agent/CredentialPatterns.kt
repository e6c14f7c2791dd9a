package com.seldaro.ai.agent

object CredentialPatterns {
    val PREFIXES: List<String> = listOf(
        "sk_", "ghp_", "AKIA", "AIza", "Bearer ", "-----BEGIN", "fai_",
    )

    fun firstMatch(payload: String): String? = PREFIXES.firstOrNull { prefix ->
        atTokenBoundary(payload, prefix)
    }

    /**
     * True when [prefix] occurs in [payload] at least once either at the start or right after a
     * non-token character (token characters being letters, digits, `_` and `-`).
     * `Monkey sk_live_x` matches (space before `sk_`); `disk_info` does not (`sk_` is mid-word).
     */
    private fun atTokenBoundary(payload: String, prefix: String): Boolean {
        var start = 0
        while (true) {
            val index = payload.indexOf(prefix, start)
            if (index < 0) return false
            if (index == 0 || !isWordChar(payload[index - 1])) return true
            // Stepping by one finds a later occurrence that does sit at a boundary.
            start = index + 1
        }
    }

    /**
     * '-' counts as a token character, so "x-sk_" does not match.
     */
    private fun isWordChar(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '-'
}
