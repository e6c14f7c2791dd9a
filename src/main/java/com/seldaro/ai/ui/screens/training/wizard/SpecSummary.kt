package com.seldaro.ai.ui.screens.training.wizard

import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.TrainingSpecDraft
import com.seldaro.ai.viewmodel.TrainingWizardReducer
import com.seldaro.ai.viewmodel.WizardLabels
import com.seldaro.ai.viewmodel.WizardOptions
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The summary rows for the wizard's review step, read from the draft through [SpecLenses].
 */
object SpecSummary {
    /** Reads one primitive field of a JSON ref object, null when absent or not a primitive. */
    private fun JsonObject?.str(key: String): String? = (this?.get(key) as? JsonPrimitive)?.content

    /**
     * Each summary row as a (label, value) pair: Name, Base, Data, Method, Backend, Preset, Artifacts.
     *
     * @param draft the current wizard draft
     * @return the summary rows in display order
     */
    fun lines(draft: TrainingSpecDraft): List<Pair<String, String>> {
        val base = draft.get(SpecLenses.BASE_MODEL)
        val baseText = when (base.str("source")) {
            "registry" -> "registry ${base.str("id")}"
            "hf" -> "${base.str("repo")} @ ${base.str("revision")?.take(12) ?: "main (unpinned)"}"
            "path" -> "folder ${base.str("path")}"
            else -> "not chosen"
        }

        val train = draft.get(SpecLenses.DATASET_TRAIN)
        // A known source whose key field is absent yields null, and the elvis below shows it as
        // "not chosen", like an unknown source.
        val dataText = when (train.str("source")) {
            "dataset" -> train.str("id")
            "hf" -> "hf ${train.str("repo")}"
            "path" -> train.str("path")
            else -> null
        } ?: "not chosen"
        val format = draft.get(SpecLenses.DATASET_FORMAT)?.let { WizardLabels.format(it) } ?: "format not set"

        // listOfNotNull drops a missing objective or adapter, so the " · " separator appears only
        // when both are set. With both missing the result is empty.
        val method = listOfNotNull(
            draft.get(SpecLenses.OBJECTIVE)?.uppercase(),
            draft.get(SpecLenses.ADAPTER)?.let { WizardLabels.adapter(it) },
        ).joinToString(" · ")

        // Preset shows "balanced" when unset. Artifacts come from
        // TrainingWizardReducer.effectiveArtifacts rather than a lens read.
        return listOf(
            "Name" to (draft.get(SpecLenses.NAME) ?: "—"),
            "Base" to baseText,
            "Data" to "$dataText ($format)",
            "Method" to method.ifEmpty { "not chosen" },
            "Backend" to WizardLabels.backend(WizardOptions.requestedBackend(draft)),
            "Preset" to WizardLabels.preset(draft.get(SpecLenses.PRESET) ?: "balanced"),
            "Artifacts" to TrainingWizardReducer.effectiveArtifacts(draft).joinToString(", "),
        )
    }
}
