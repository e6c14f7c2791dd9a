package com.seldaro.ai.policy

/** Warn when usage is above this share of the limit. */
internal const val TOKEN_BUDGET_ALERT_THRESHOLD = 0.85

/** Whole-percent of the limit used, clamped to 0..999; 0 when either value is not positive. */
internal fun tokenBudgetPercent(used: Long, limit: Long): Int {
    if (limit <= 0L || used <= 0L) return 0
    // Used 900 of limit 1000 gives 90; used 25000 of 1000 clamps to 999.
    return ((used * 100L) / limit).coerceIn(0L, 999L).toInt()
}

/**
 * The budget notice level for the current usage, or null when no warning should show.
 * Exhausted wins over Approaching; a non-positive limit or usage yields null.
 */
internal fun tokenBudgetLevel(used: Long, limit: Long): TokenBudgetLevel? =
    if (limit <= 0L || used <= 0L) null
    else if (used >= limit) TokenBudgetLevel.Exhausted
    else if (used.toDouble() / limit > TOKEN_BUDGET_ALERT_THRESHOLD)
        /**
         * Strictly above the threshold, so exactly 850 of 1000 shows no notice.
         */
        TokenBudgetLevel.Approaching
    else null
