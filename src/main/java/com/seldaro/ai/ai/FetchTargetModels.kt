package com.seldaro.ai.ai

import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.training.remote.RemoteModel

/**
 * Pull the catalogue off one saved [TrainingTarget] through the client this
 * path builds for it.
 */
internal suspend fun SeldaroLocalLlmProvider.RemotePath.fetchTargetModels(target: TrainingTarget): List<RemoteModel> =
    clientFor(target).models()
