package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainingController

/** Retry the export for a job. */
suspend fun retryExport(
    controller: TrainingController,
    jobId: String,
): String {
    val summary = controller.retryExport(jobId)
    // This reports the state retryExport returned in its summary.
    return "Export retried — the job is ${summary.state.wire}."
}
