package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One execution attempt of a job. Only [attempt] and [startedAt] are required;
 * the remaining fields are optional and default to null.
 */
@Serializable
data class JobAttemptInfo(
    val attempt: Int,
    @SerialName("started_at") val startedAt: Long,
    @SerialName("ended_at") val endedAt: Long? = null,
    @SerialName("end_state") val endState: String? = null,
    @SerialName("resumed_from") val resumedFrom: String? = null,
    @SerialName("resume_fidelity") val resumeFidelity: ResumeFidelity? = null,
    @SerialName("exit_code") val exitCode: Int? = null,
)
