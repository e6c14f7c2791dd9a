/*
 * Requests conversion of the record's model, then posts a request to open the job that the
 * controller accepted.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.TrainingController

internal suspend fun convertAndOpenJob(controller: TrainingController, record: LocalModelRecord): String? {
    val accepted = controller.convertModel(ConvertModelRequest(record.id))
    TrainingRequests.post(TrainingRequest.OpenJob(accepted.jobId))
    // The result is always null, even after the conversion request succeeds.
    return null
}
