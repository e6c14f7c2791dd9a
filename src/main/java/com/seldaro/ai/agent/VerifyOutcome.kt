package com.seldaro.ai.agent

/** The outcome of self-verifying a staged file. */
sealed interface VerifyOutcome {
    data object Ok : VerifyOutcome
    /**
     * Failed carries the error text; Skipped carries its reason.
     */
    data class Failed(val errorText: String) : VerifyOutcome
    data class Skipped(val reason: String) : VerifyOutcome
}
