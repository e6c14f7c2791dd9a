package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.viewmodel.RetrainContext
import com.seldaro.ai.viewmodel.RetrainDrafts
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.WizardStep
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds a [WizardLaunch] from a run's [TrainingJobDetail].
 *
 * The parent run's `spec` is copied into a fresh draft via [RetrainDrafts.fromParent], and the
 * wizard opens at the dataset step. Returns null when the run carries no spec.
 */
internal object RetrainLaunch {
    fun of(host: TrainingHost, detail: TrainingJobDetail, parentModelId: String?): WizardLaunch? {
        val spec = detail.spec ?: return null
        // Outputs are matched only by id suffix. The first match wins, and the result is null when
        // no output ends that way.
        val mergedHfId = detail.summary.outputModelIds.find { it.endsWith("__merged") }
        val adapterId = detail.summary.outputModelIds.find { it.endsWith("__adapter") }
        // The merged output takes precedence. The adapter id is passed only when there is no
        // merged id, so at most one of the two is non-null.
        val draft = RetrainDrafts.fromParent(
            parentSpec = spec,
            parentJobId = detail.summary.id,
            parentModelId = parentModelId,
            mergedModelId = mergedHfId,
            adapterModelId = adapterId.takeIf { mergedHfId == null },
        )
        // A missing or non-object dataset leaves the exact train specs and the format null instead
        // of failing the launch.
        val dataset = spec["dataset"] as? JsonObject
        return WizardLaunch(
            host = host,
            draft = draft,
            step = WizardStep.DATASET,
            retrain = RetrainContext(
                parentJobId = detail.summary.id,
                parentModelId = parentModelId,
                originalTrain = dataset?.get("train") as? JsonObject,
                originalFormat = (dataset?.get("format") as? JsonPrimitive)?.content,
            ),
        )
    }
}
