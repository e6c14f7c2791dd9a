package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.ModelLocation
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException

/**
 * The message for a registry removal. Managed files are deleted from disk; imports /
 * referenced rows are bookkeeping-only, and the message says so.
 */
internal suspend fun removeRecordMessage(
    controller: TrainingController,
    record: LocalModelRecord,
    env: TrainingEnvironment,
): String {
    // A removal the controller refuses becomes a thrown exception rather than a message. A missing
    // code or text falls back to "model_in_use" and a generic sentence.
    val outcome = controller.removeModel(record.id)
    if (!outcome.removed) {
        throw TrainingException(
            outcome.code ?: "model_in_use",
            outcome.message ?: "The model could not be removed.",
        )
    }
    // Refresh so the removed row drops out of the registry.
    env.registry.refresh()
    // Only MANAGED rows had their files deleted, so every other location gets wording that says
    // the files were left on disk.
    return if (record.location == ModelLocation.MANAGED) {
        "Removed ${record.displayName}."
    } else {
        "Removed ${record.displayName} from the registry; its files were not touched."
    }
}
