package com.seldaro.ai.viewmodel

/**
 * Human-readable explanations for why a training job is paused, mapping
 * reason tokens to plain language.
 */
object ParkedReasons {

    /**
     * A null reason means the job was interrupted rather than parked. Unknown tokens are still
     * shown, raw, inside the parentheses.
     */
    fun describe(reason: String?): String = when (reason) {
        null -> "Interrupted: it resumes automatically when the app or `seldaro serve` next starts."
        "repeated_resource_failure" ->
            "Paused: the last attempts ran out of memory; resuming as-is would fail again."
        "no_checkpoint" ->
            "Paused: no checkpoint was saved yet, so it cannot resume automatically."
        "auto_resume_disabled" -> "Paused: automatic resume is off for this job."
        "auto_resume_exhausted" -> "Paused: the automatic resume budget is used up."
        else -> "Paused ($reason)."
    }

    /** The standard remedy line. */
    const val REMEDY = "Resume it with the Resume button or `seldaro train run --resume <job>`."
}
