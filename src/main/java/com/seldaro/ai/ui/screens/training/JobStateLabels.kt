/*
 * Turns the run model's job states, job kinds and backend ids into display text and status tones
 * for the training screens. The when over each enum lists every case with no else branch, so each
 * function answers for every value.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.AiStatus

/** Every state the run model can report, as plain language. */
internal object JobStateLabels {
    /**
     * The interrupted case alone reads a second field, so one state shows as "Paused" or
     * "Interrupted" depending on whether the run has settled.
     */
    fun text(summary: TrainingJobSummary): String = when (summary.state) {
        JobState.QUEUED -> "Queued"
        JobState.STARTING -> "Starting"
        JobState.RUNNING -> "Running"
        JobState.STOPPING -> "Stopping"
        JobState.FINALIZING -> "Finalizing"
        JobState.SUCCEEDED -> "Succeeded"
        JobState.FAILED -> "Failed"
        JobState.CANCELLED -> "Cancelled"
        // An interrupted run that has settled reads as paused.
        JobState.INTERRUPTED -> if (summary.settled) "Paused" else "Interrupted"
    }

    /**
     * The tone ignores the settled flag, so a run labelled "Paused" still gets Warning.
     */
    fun status(state: JobState): AiStatus = when (state) {
        JobState.QUEUED, JobState.STARTING -> AiStatus.Neutral
        JobState.RUNNING, JobState.FINALIZING -> AiStatus.Info
        JobState.STOPPING, JobState.INTERRUPTED -> AiStatus.Warning
        JobState.SUCCEEDED -> AiStatus.Success
        JobState.FAILED -> AiStatus.Danger
        JobState.CANCELLED -> AiStatus.Neutral
    }

    /**
     * Evaluation runs read "Compare" and export runs read "Conversion".
     */
    fun kind(kind: JobKind): String = when (kind) {
        JobKind.TRAIN -> "Training"
        JobKind.EVAL -> "Compare"
        JobKind.EXPORT -> "Conversion"
        JobKind.PROVISION -> "Runtime setup"
        JobKind.IMPORT -> "Import"
    }

    /**
     * For example "hf-cuda" gives "CUDA", while an unlisted id such as "tpu" comes back as "tpu".
     */
    fun backend(backend: String?): String = when (backend) {
        "hf-cpu" -> "CPU"
        "mlx" -> "MLX"
        "hf-cuda" -> "CUDA"
        "hf-rocm" -> "ROCm"
        // No backend has been resolved yet.
        null -> "backend pending"
        // Unknown backend ids are shown as they are.
        else -> backend
    }
}
