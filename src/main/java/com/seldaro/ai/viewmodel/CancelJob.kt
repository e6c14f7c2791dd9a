package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingController

/** Stop a job, either now or keeping a checkpoint ([StopMode.CHECKPOINT]). */
suspend fun cancelJob(
    controller: TrainingController,
    jobId: String,
    mode: StopMode,
): String {
    // The state is the one cancel returned, so the message below says a stop was requested, not
    // that it finished.
    val state = controller.cancel(jobId, mode, "ui")
    val how = if (mode == StopMode.CHECKPOINT) "keeping a checkpoint" else "now"
    return "Stop requested ($how) — the job is ${state.wire}."
}
