package com.seldaro.ai.auth

/**
 * The user's current free-trial state.
 */
data class TrialStatus(
    val started: Boolean,
    val isActive: Boolean,
    val daysLeft: Int,
    val endsAtIso: String?,
) {
    /**
     * True once the trial was started but has now ended.
     */
    val hasEnded: Boolean get() = started && !isActive

    companion object {
        /**
         * Because started is false, hasEnded is false here, so this reads as never started rather
         * than expired.
         */
        val UNKNOWN: TrialStatus = TrialStatus(
            started = false,
            isActive = false,
            daysLeft = 0,
            endsAtIso = null,
        )

        /** Default trial length in days. */
        const val TRIAL_DURATION_DAYS: Int = 30
    }
}
