/*
 * Defines the wizard's actions as immutable data classes under one sealed interface, so a `when`
 * over WizardAction can list every case without an else branch. Each action only carries a payload
 * and has no behavior of its own.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.TrainingSpecDraft
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Actions that change the wizard state. */
sealed interface WizardAction {
    data class SetName(val name: String) : WizardAction
    data class SetObjective(val objective: String) : WizardAction
    data class SetPreset(val preset: String?) : WizardAction
    data class SetBackend(val backend: String?) : WizardAction
    data class SetAllowExperimental(val allow: Boolean) : WizardAction
    data class SetRegistryBase(val id: String) : WizardAction
    data class SetPathBase(val path: String) : WizardAction
    /**
     * revision defaults to null, so SetHfBase("org/model") and SetHfBase("org/model", null) are
     * equal under data-class equality.
     */
    data class SetHfBase(val repo: String, val revision: String? = null) : WizardAction
    data class ReplaceSpec(val draft: TrainingSpecDraft) : WizardAction
    data class SetDatasetFormat(val format: String) : WizardAction
    /**
     * Each of the three column names is nullable on its own, so one action can carry any mix of
     * set and absent columns.
     */
    data class SetAlpacaColumns(val instruction: String?, val input: String?, val output: String?) : WizardAction
    /** Sets the value at a JSON pointer in the spec. */
    data class SetField(val pointer: String, val value: JsonElement?) : WizardAction
    data class SetTrainRef(val ref: JsonObject) : WizardAction
    data class SetEvalRef(val ref: JsonObject?) : WizardAction
    data class SetInitAdapter(val id: String?) : WizardAction
    data class SetModelName(val name: String?) : WizardAction
    data class PinRevision(val revision: String) : WizardAction
    /**
     * Carries the wanted on-state explicitly, so the action names a target value rather than
     * implying a flip.
     */
    data class ToggleArtifact(val artifact: String, val on: Boolean) : WizardAction
    data class SetAdapter(val adapter: String) : WizardAction
    data class SetDisplayName(val name: String?) : WizardAction
    data class SetDescription(val description: String?) : WizardAction
    data class SetLineage(val parentJob: String?, val parentModel: String?) : WizardAction
    data class SetRegister(val register: Boolean) : WizardAction
    /**
     * Data-class equality compares the list by contents, so two actions holding equal prompt lists
     * are equal.
     */
    data class SetSamplePrompts(val prompts: List<String>) : WizardAction
    data class SetKeepMerged(val keep: Boolean) : WizardAction
}
