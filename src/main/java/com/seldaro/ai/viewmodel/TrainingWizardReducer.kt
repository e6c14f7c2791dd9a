/*
 * Each wizard action is applied to the training spec draft, and a new draft is returned. Each
 * base-model action replaces the whole base object with one tagged by its source. Optional strings
 * that are blank are dropped, so their keys are not written. Artifact toggles start from
 * `effectiveArtifacts`, so a defaulted list becomes explicit the first time it is edited. Changing
 * the backend also keeps `require_accelerator` consistent with hf-cpu.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.SpecValues
import com.seldaro.ai.training.spec.TrainingSpecDraft

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The spec builder's state mutator: `fun reduce(draft, action): draft`.
 * Pure data-in/data-out, with no suspension points and no I/O.
 *
 * It edits the draft through spec lenses rather than a typed model, so
 * keys it does not touch stay as they were.
 */
internal object TrainingWizardReducer {

    fun reduce(draft: TrainingSpecDraft, action: WizardAction): TrainingSpecDraft = when (action) {
        is WizardAction.ReplaceSpec -> action.draft
        is WizardAction.SetName -> draft.with(SpecLenses.NAME, action.name)
        is WizardAction.SetDescription ->
            draft.with(SpecLenses.DESCRIPTION, action.description?.takeIf { it.isNotBlank() })
        is WizardAction.SetBackend -> setBackend(draft, action.backend)
        is WizardAction.SetHfBase -> draft.with(
            SpecLenses.BASE_MODEL,
            obj(
                "source" to JsonPrimitive("hf"),
                "repo" to JsonPrimitive(action.repo.trim()),
                "revision" to action.revision?.trim()?.takeIf { it.isNotBlank() }?.let(::JsonPrimitive),
            ),
        )
        is WizardAction.PinRevision -> {
            // Editing the revision of a non-hf base is meaningless: no-op.
            val source = draft.get(SpecLenses.BASE_SOURCE)
            // The revision is written exactly as given. Unlike SetHfBase, it is not trimmed or
            // blank-filtered.
            if (source == "hf") {
                draft.with(SpecLenses.BASE_REVISION, action.revision)
            } else {
                draft
            }
        }
        is WizardAction.SetPathBase -> draft.with(
            SpecLenses.BASE_MODEL,
            obj(
                "source" to JsonPrimitive("path"),
                "path" to JsonPrimitive(action.path.trim()),
            ),
        )
        is WizardAction.SetRegistryBase -> draft.with(
            SpecLenses.BASE_MODEL,
            obj(
                "source" to JsonPrimitive("registry"),
                "id" to JsonPrimitive(action.id),
            ),
        )
        is WizardAction.SetInitAdapter -> draft.with(
            SpecLenses.INIT_ADAPTER,
            action.id?.let {
                // A null id passes null to the lens instead of a registry object.
                obj(
                    "source" to JsonPrimitive("registry"),
                    "id" to JsonPrimitive(it),
                )
            },
        )
        is WizardAction.SetDatasetFormat ->
            draft.with(SpecLenses.DATASET_FORMAT, action.format)
        is WizardAction.SetTrainRef -> draft.with(SpecLenses.DATASET_TRAIN, action.ref)
        is WizardAction.SetEvalRef -> draft.with(SpecLenses.DATASET_EVAL, action.ref)
        is WizardAction.SetAlpacaColumns -> {
            // `obj` drops any column that is null or blank, so unset columns leave no key.
            val mapping = obj(
                "instruction" to action.instruction?.takeIf { it.isNotBlank() }?.let(::JsonPrimitive),
                "input" to action.input?.takeIf { it.isNotBlank() }?.let(::JsonPrimitive),
                "output" to action.output?.takeIf { it.isNotBlank() }?.let(::JsonPrimitive),
            )
            // If all three columns are dropped, null is written instead of an empty object.
            draft.with(SpecLenses.ALPACA_COLUMNS, mapping.takeIf { it.isNotEmpty() })
        }
        is WizardAction.SetObjective -> draft.with(SpecLenses.OBJECTIVE, action.objective)
        is WizardAction.SetAdapter -> draft.with(SpecLenses.ADAPTER, action.adapter)
        is WizardAction.SetAllowExperimental ->
            // Written only when true; otherwise the key is removed.
            draft.with(
                SpecLenses.ALLOW_EXPERIMENTAL,
                if (action.allow) true else null,
            )
        is WizardAction.SetPreset -> draft.with(SpecLenses.PRESET, action.preset)
        is WizardAction.SetField -> draft.with(action.pointer, action.value)
        is WizardAction.SetModelName ->
            draft.with(SpecLenses.MODEL_NAME, action.name?.takeIf { it.isNotBlank() })
        is WizardAction.SetDisplayName ->
            draft.with(SpecLenses.DISPLAY_NAME, action.name?.takeIf { it.isNotBlank() })
        is WizardAction.ToggleArtifact ->
            toggleArtifact(draft, action.artifact, action.on)
        is WizardAction.SetKeepMerged ->
            toggleArtifact(draft, "merged_hf", action.keep)
        is WizardAction.SetRegister ->
            draft.with(SpecLenses.REGISTER, action.register)
        is WizardAction.SetSamplePrompts -> {
            // Each non-blank prompt becomes a one-message conversation. For example, ["  hi ", ""]
            // becomes [[{"role":"user","content":"hi"}]].
            val prompts = action.prompts.mapNotNull { prompt ->
                prompt.trim().takeIf { it.isNotEmpty() }?.let { text ->
                    JsonArray(
                        listOf(
                            obj("role" to JsonPrimitive("user"), "content" to JsonPrimitive(text)),
                        ),
                    )
                }
            }
            // When no prompt survives, null is passed instead of an empty array.
            draft.with(SpecLenses.SAMPLE_PROMPTS, JsonArray(prompts).takeIf { prompts.isNotEmpty() })
        }
        is WizardAction.SetLineage -> draft
            .with(SpecLenses.PARENT_JOB, action.parentJob)
            .with(SpecLenses.PARENT_MODEL, action.parentModel)
    }

    /**
     * The effective artifact list: the explicit `outputs.artifacts` list, else
     * the default. Edits must start from here or toggling one "off" couldn't
     * remove a defaulted member.
     */
    fun effectiveArtifacts(draft: TrainingSpecDraft): List<String> =
        draft.get(SpecLenses.ARTIFACTS) ?: SpecValues.Defaults.ARTIFACTS

    /**
     * The list is written back only when it changes or when the draft was still relying on the
     * default list.
     */
    private fun toggleArtifact(draft: TrainingSpecDraft, artifact: String, on: Boolean): TrainingSpecDraft {
        val current = effectiveArtifacts(draft)
        // The early return needs both a matching state and an explicit list. For example, toggling
        // on an artifact that is already in the default list, with no explicit list, falls through
        // and writes that default out explicitly.
        if (artifact in current == on && draft.get(SpecLenses.ARTIFACTS) != null) return draft
        // Known artifacts keep canonical order; explicit unknown entries survive.
        val next = if (on) {
            // Known artifacts are rebuilt in `SpecValues.ARTIFACTS` order, keeping those already
            // present plus the toggled one. Entries outside that list are then appended in their
            // existing order.
            SpecValues.ARTIFACTS.filter { it in current || it == artifact } +
                current.filter { it !in SpecValues.ARTIFACTS }
        } else {
            // Switching off removes every occurrence of the artifact.
            current.filter { it != artifact }
        }
        // A list that is explicit and unchanged (for example, it was already in canonical order)
        // returns the same draft.
        if (next == current && draft.get(SpecLenses.ARTIFACTS) != null) return draft
        return draft.with(SpecLenses.ARTIFACTS, next)
    }

    /**
     * Switching to hf-cpu forces `require_accelerator=false`; switching away
     * from hf-cpu removes that value only while it is still false.
     */
    private fun setBackend(draft: TrainingSpecDraft, backend: String?): TrainingSpecDraft {
        val previous = draft.get(SpecLenses.BACKEND)
        // Reselecting the same backend returns early, so it does not reset `require_accelerator`
        // again.
        if (previous == backend) return draft
        var next = draft.with(SpecLenses.BACKEND, backend)
        if (backend == "hf-cpu") {
            // This overwrites any earlier value, including true.
            next = next.with(SpecLenses.REQUIRE_ACCELERATOR, false)
        } else if (previous == "hf-cpu" &&
            next.get(SpecLenses.REQUIRE_ACCELERATOR) == false
        ) {
            // The key is removed only while it is still false. A true value set after switching to
            // hf-cpu survives the switch away.
            next = next.without(SpecLenses.REQUIRE_ACCELERATOR.pointer)
        }
        return next
    }

    /**
     * Pairs whose value is null are skipped. Key order follows the argument order, and a repeated
     * key keeps its last value.
     */
    private fun obj(vararg pairs: Pair<String, JsonElement?>): JsonObject =
        JsonObject(pairs.mapNotNull { (key, value) -> value?.let { key to it } }.toMap())
}
