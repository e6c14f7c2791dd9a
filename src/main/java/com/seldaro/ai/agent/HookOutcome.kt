package com.seldaro.ai.agent

/** Result of running hooks: allowed, or blocked with a reason, plus the runs made. */
sealed interface HookOutcome {
    /**
     * Both outcomes carry the runs, so callers can record every hook run.
     */
    val runs: List<HookRunRecord>

    data class Allowed(override val runs: List<HookRunRecord>) : HookOutcome
    data class Blocked(val reason: String, override val runs: List<HookRunRecord>) : HookOutcome
}
