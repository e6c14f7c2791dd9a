/*
 * Decides for each wizard step whether the user may continue, returning a StepGate that holds the
 * blocking reason or null. Reasons come from the spec draft and, for steps that depend on the
 * host, from a capability report that may still be null. The method and output steps reuse the
 * WizardOptions listings, so a gate blocks with the same reason the matching disabled option
 * shows.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.TrainingSpecDraft

/**
 * Per-step continue gates. Each gate carries the reason the step cannot
 * continue, or null when it can.
 */
object WizardGates {

    /**
     * The when has no else branch, so every WizardStep value needs a case here; OPEN_SPEC,
     * SETTINGS and REVIEW never block.
     */
    fun gate(step: WizardStep, draft: TrainingSpecDraft, report: CapabilityReport?): StepGate {
        val reason: String? = when (step) {
            WizardStep.OPEN_SPEC -> null
            WizardStep.WHERE -> {
                val needsAccel = WizardOptions.requireAccelerator(draft)
                val requested = WizardOptions.requestedBackend(draft)
                when {
                    // A missing report blocks before any backend check; otherwise the step blocks
                    // only when resolveBackend finds nothing for the requested backend under the
                    // accelerator requirement, and the report words the reason.
                    report == null -> "Load this host's training capabilities first."
                    report.resolveBackend(requested, needsAccel) == null ->
                        report.backendUnavailableReason(needsAccel, requested)
                    else -> null
                }
            }
            // BASE_SOURCE picks which field must be non-blank; a null or unrecognised source gets
            // the generic prompt.
            WizardStep.BASE_MODEL -> when (draft.get(SpecLenses.BASE_SOURCE)) {
                "registry" -> if (draft.get(SpecLenses.BASE_ID).isNullOrBlank()) "Choose a model from the registry." else null
                "hf" -> if (draft.get(SpecLenses.BASE_REPO).isNullOrBlank()) "Enter a Hugging Face repo (owner/name)." else null
                "path" -> if (draft.get(SpecLenses.BASE_PATH).isNullOrBlank()) "Choose the model folder on the training host." else null
                else -> "Choose a base model."
            }
            // Format is checked before training data, so a draft missing both reports only the
            // format.
            WizardStep.DATASET -> when {
                draft.get(SpecLenses.DATASET_FORMAT) == null -> "Choose the dataset format."
                draft.get(SpecLenses.DATASET_TRAIN) == null -> "Choose the training data."
                else -> null
            }
            WizardStep.METHOD -> {
                val objective = draft.get(SpecLenses.OBJECTIVE)
                val adapter = draft.get(SpecLenses.ADAPTER)
                when {
                    objective == null -> "Choose an objective."
                    adapter == null -> "Choose an adapter."
                    // The chosen objective and adapter are checked against the
                    // options currently on offer; the first reason found wins.
                    else -> {
                        // A chosen value that no longer appears in the list yields null from
                        // firstOrNull and so does not block; the objective's reason is reported
                        // ahead of the adapter's.
                        val obj = WizardOptions.objectives(draft, report)
                            .firstOrNull { it.value == objective }
                        val ad = WizardOptions.adapters(draft, report, null)
                            .firstOrNull { it.value == adapter }
                        obj?.reason ?: ad?.reason
                    }
                }
            }
            WizardStep.SETTINGS -> null
            // The floor is what the reducer enforces; disabling on the same fact
            // states the rule instead of letting the user perform a no-op.
            WizardStep.OUTPUT -> if (TrainingWizardReducer.effectiveArtifacts(draft).isEmpty()) {
                "Keep at least one artifact."
            } else {
                // Only a disabled artifact that is still in the effective set blocks, with that
                // option's reason; disabled artifacts the user has dropped are ignored.
                WizardOptions.artifacts(draft, report)
                    .firstOrNull { !it.enabled && it.value in TrainingWizardReducer.effectiveArtifacts(draft) }
                    ?.reason
            }
            WizardStep.REVIEW -> null
        }
        return StepGate(reason)
    }
}
