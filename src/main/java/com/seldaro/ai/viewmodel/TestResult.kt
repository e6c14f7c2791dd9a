package com.seldaro.ai.viewmodel

/**
 * Outcome of a connection test.
 */
sealed class TestResult {
    /** The connection succeeded. */
    data object Success : TestResult()
    /** The connection failed; [reason] is a human-readable message. */
    data class Failure(val reason: String) : TestResult()
}
