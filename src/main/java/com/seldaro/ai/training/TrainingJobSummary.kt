/*
 * Holds a snapshot of one training job for kotlinx.serialization, mapping snake_case keys to
 * properties and giving optional fields defaults. The terminal and settled flags are worked out
 * once, when the object is built, from state and parkedReason.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, kind, name, state, host and createdAt have no default, so decoding fails when any of
 * them is missing. Other keys fall back to their defaults, such as attempt 1, stepsDone 0 and
 * submittedBy "ui". Because copy builds a new instance, copy(state = ...) recomputes terminal and
 * settled.
 */
@Serializable
public data class TrainingJobSummary(
    val id: String,
    val kind: JobKind,
    val name: String,
    val state: JobState,
    val phase: String? = null,
    val attempt: Int = 1,
    @SerialName("steps_done") val stepsDone: Long = 0,
    @SerialName("steps_total") val stepsTotal: Long? = null,
    @SerialName("last_loss") val lastLoss: Double? = null,
    @SerialName("last_eval_loss") val lastEvalLoss: Double? = null,
    @SerialName("baseline_eval_loss") val baselineEvalLoss: Double? = null,
    @SerialName("eta_s") val etaSeconds: Long? = null,
    val backend: String? = null,
    val host: String,
    @SerialName("spec_hash") val specHash: String? = null,
    @SerialName("resume_fidelity") val resumeFidelity: ResumeFidelity? = null,
    val resumable: Boolean = false,
    @SerialName("parked_reason") val parkedReason: String? = null,
    val failure: JobFailure? = null,
    @SerialName("output_model_ids") val outputModelIds: List<String> = emptyList(),
    @SerialName("submitted_by") val submittedBy: String = "ui",
    @SerialName("created_at") val createdAt: Long,
    @SerialName("started_at") val startedAt: Long? = null,
    @SerialName("finished_at") val finishedAt: Long? = null,
) {
    /** Derived from [state]; serialized but not part of equality or copy. */
    val terminal: Boolean = state.terminal

    /** Computed from [state] and [parkedReason]; serialized but not part of equality or copy. */
    val settled: Boolean = JobSettlement.isSettled(state, parkedReason)
}
