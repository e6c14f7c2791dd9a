package com.seldaro.ai.ai.routing

/**
 * Classification of the user's turn, so the router can decide which tier of model
 * a task deserves. Anything not matched otherwise lands on `GENERAL`.
 */
enum class TaskClass {
    REASONING,
    CODING,
    RESEARCH,
    /**
     * Checked before every other class, so a trivial keyword overrides other matches.
     */
    TRIVIAL,
    GENERAL,
}
