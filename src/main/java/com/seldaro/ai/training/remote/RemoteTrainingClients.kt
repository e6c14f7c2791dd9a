package com.seldaro.ai.training.remote

import com.seldaro.ai.training.TrainingTarget

/**
 * Resolves the remote controller for one training target.
 */
internal interface RemoteTrainingClients {
    /** Returns the controller for [target]. */
    fun forTarget(target: TrainingTarget): RemoteTrainingController
}
