package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainingController

/**
 * Retries a job's registration through the job's controller
 * ([TrainingController.retryRegistration]) and describes the state it ends in.
 */
internal suspend fun retryRegistrationMessage(controller: TrainingController, jobId: String): String {
    val result = controller.retryRegistration(jobId)
    // The message names the resulting state by its wire value, not a display label.
    return "Registration retried — the job is ${result.wire}."
}
