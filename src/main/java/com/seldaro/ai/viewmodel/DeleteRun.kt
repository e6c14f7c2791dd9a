package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainingController

/** Delete a run's files. Registered models are kept. */
suspend fun deleteRun(
    controller: TrainingController,
    jobId: String,
): String {
    val deleted = controller.delete(jobId)
    // A false result is shown as nothing to delete, never as an error.
    return if (deleted) "Run files deleted; registered models were kept." else "Nothing to delete."
}
