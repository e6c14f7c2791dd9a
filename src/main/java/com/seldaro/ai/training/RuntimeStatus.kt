/*
 * Models runtime state as a closed set of four cases, so a when over it can be exhaustive without
 * an else branch.
 */
package com.seldaro.ai.training

/**
 * Observable runtime state: absent, provisioning, ready or failed.
 */
sealed interface RuntimeStatus {
    data object Absent : RuntimeStatus

    data class Provisioning(
        val profile: String,
        val step: String,
        val progress: ProvisionProgress? = null,
    ) : RuntimeStatus

    data class Ready(
        val profile: String,
        val trainerVersion: String,
        val lockSha256: String,
        val devOverride: Boolean = false,
    ) : RuntimeStatus

    /**
     * Unless passed, retryable is derived from code at construction.
     */
    data class Failed(
        val code: String,
        val message: String,
        val retryable: Boolean = FailureCodes.retryable(code, false),
    ) : RuntimeStatus
}
