package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * Description of why a job terminated, so retry/resume decisions can be made from the failure
 * alone.
 */
@Serializable
data class JobFailure(
    /** Stable, machine-readable code. */
    val code: String,
    /** Short, human-readable reason. */
    val message: String,
    /**
     * True when re-running the *same* request has a reasonable chance of succeeding without any
     * change on the caller's side. False means the job will fail identically unless something is
     * fixed first.
     */
    val retryable: Boolean,
    /** True when the job left progress behind that a later run can pick up instead of starting over. */
    val resumable: Boolean = false,
    /** Optional hint for recovering from the failure. */
    val hint: String? = null,
    /** Optional checkpoint to resume from. */
    val checkpoint: String? = null
)
