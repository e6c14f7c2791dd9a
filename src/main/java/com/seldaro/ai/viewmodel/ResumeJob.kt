/*
 * Resumes a job through the controller and turns the returned summary into a status message for
 * the user.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.TrainingController

/** Resume a job with the given overrides. */
suspend fun resumeJob(
    controller: TrainingController,
    jobId: String,
    overrides: ResumeOverrides,
): String {
    val summary = controller.resume(jobId, overrides)
    // The message uses the state's wire form from the summary that resume returned.
    return "Resumed — the job is ${summary.state.wire}."
}
