package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.engine.registry.ImportProgress
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.training.TrainingException

/**
 * Recompute a model's content hash through the registry and report the outcome;
 * a failed rehash is raised as a [TrainingException].
 */
internal suspend fun rehashModel(env: TrainingEnvironment, record: LocalModelRecord): String? {
    // Stays null unless a Done event arrives, so a flow that ends without Done reports nothing.
    var notice: String? = null
    env.registry.rehash(record.id).collect { progress ->
        if (progress is ImportProgress.Done) {
            notice = "Re-hashed ${progress.record.displayName}."
        } else if (progress is ImportProgress.Failed) {
            // Throwing inside collect stops the rehash flow at the first failure.
            throw TrainingException(progress.code, progress.message, progress.hint)
        }
    }
    return notice
}
