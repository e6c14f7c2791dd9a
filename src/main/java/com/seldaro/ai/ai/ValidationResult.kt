package com.seldaro.ai.ai

/** Typed validation outcome. `isTransient` signals that a retry is sane. */
sealed class ValidationResult {
    data object Success : ValidationResult()
    /**
     * isTransient defaults to false, so a failure is treated as final unless marked otherwise.
     */
    data class Failure(val reason: String, val isTransient: Boolean = false) : ValidationResult()
}
