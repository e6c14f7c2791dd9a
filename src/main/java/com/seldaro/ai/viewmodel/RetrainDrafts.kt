package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.TrainingSpecDraft
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure draft-derivation for "Retrain from here".
 */
object RetrainDrafts {

    /**
     * Carries the parent spec over and repoints it for a retrain:
     *
     *  - name → the parent's name with a "-retrain" suffix.
     *  - base → the parent's merged model when one is given (the init adapter
     *    is then removed), else the parent adapter as the init adapter.
     *  - dataset → the given dataset, with its format when that differs from
     *    the spec's; a preference format switches the objective to DPO.
     *  - parent job and parent model are recorded on the draft.
     */
    fun fromParent(
        parentSpec: JsonObject,
        parentJobId: String,
        parentModelId: String?,
        mergedModelId: String? = null,
        adapterModelId: String? = null,
        datasetId: String? = null,
        datasetFormat: String? = null,
    ): TrainingSpecDraft {
        var d = TrainingSpecDraft(parentSpec)
        // A parent spec without a name still gets a name ending in "-retrain".
        val parentName = d.get(SpecLenses.NAME) ?: "retrain"
        d = d.with(SpecLenses.NAME, retrainName(parentName))

        // A merged model takes precedence over an adapter. Removing the init adapter leaves the
        // new base on its own.
        if (mergedModelId != null) {
            d = d.with(
                SpecLenses.BASE_MODEL,
                JsonObject(
                    mapOf(
                        "source" to JsonPrimitive("registry"),
                        "id" to JsonPrimitive(mergedModelId),
                    ),
                ),
            ).without(SpecLenses.INIT_ADAPTER.pointer)
        } else if (adapterModelId != null) {
            // The base model stays as in the parent spec; only the init adapter is repointed.
            d = d.with(
                SpecLenses.INIT_ADAPTER,
                JsonObject(
                    mapOf(
                        "source" to JsonPrimitive("registry"),
                        "id" to JsonPrimitive(adapterModelId),
                    ),
                ),
            )
        }

        if (datasetId != null) {
            d = d.with(
                SpecLenses.DATASET_TRAIN,
                JsonObject(
                    mapOf(
                        "source" to JsonPrimitive("dataset"),
                        "id" to JsonPrimitive(datasetId),
                    ),
                ),
            )
            // Format and objective change only with a new dataset whose format differs from the
            // spec's. A matching format keeps the parent's objective.
            if (datasetFormat != null && datasetFormat != d.get(SpecLenses.DATASET_FORMAT)) {
                d = d.with(SpecLenses.DATASET_FORMAT, datasetFormat)
                if (datasetFormat == "preference") d = d.with(SpecLenses.OBJECTIVE, "dpo")
            }
        }

        // Parent links are written last, after every other option is applied.
        return d
            .with(SpecLenses.PARENT_JOB, parentJobId)
            .with(SpecLenses.PARENT_MODEL, parentModelId)
    }

    /** "smollm-sft" → "smollm-sft-retrain"; chains don't stack "-retrain-retrain". */
    private fun retrainName(parentName: String): String {
        // For example, "smollm-sft-retrain" gives stem "smollm-sft". The stem is capped at 40
        // chars, so names stay within 48. Separators left by the cut are trimmed.
        val stem = parentName.removeSuffix("-retrain").take(40).trimEnd('.', '_', '-')
        // A parent named "-retrain" gives an empty stem, so the result is "run-retrain".
        return (stem.ifEmpty { "run" }) + "-retrain"
    }
}
