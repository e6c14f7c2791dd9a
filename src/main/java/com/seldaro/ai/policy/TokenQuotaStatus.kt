package com.seldaro.ai.policy

data class TokenQuotaStatus(
    val used: Long,
    val limit: Long,
    val source: TokenQuotaSource,
) {
    val percent: Int get() = tokenBudgetPercent(used, limit)
    /**
     * Stored once at construction, unlike percent.
     */
    val level: TokenBudgetLevel? = tokenBudgetLevel(used, limit)
    /** True only when a quota source is known and the budget level is exhausted. */
    val isExhausted: Boolean get() = source != TokenQuotaSource.None && level == TokenBudgetLevel.Exhausted

    companion object {
        /**
         * Source None keeps isExhausted false, whatever level a zero limit yields.
         */
        val UNKNOWN = TokenQuotaStatus(0, 0, TokenQuotaSource.None)
    }
}
