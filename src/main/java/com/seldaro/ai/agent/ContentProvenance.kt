package com.seldaro.ai.agent

/**
 * The prompt-injection trust boundary: content the app authors itself is [Trusted]; content
 * read from somewhere else is [Untrusted].
 */
enum class ContentProvenance {
    /**
     * Exactly two levels; callers branching on this need no third case.
     */
    Trusted,
    Untrusted,
}
