package com.seldaro.ai.viewmodel

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.ValidationReport
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.JsonPointer
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.training.spec.TrainingSpecDraft

/**
 * Everything the wizard can show, as one immutable snapshot.
 */
data class WizardUiState(
    val draft: TrainingSpecDraft,
    val step: WizardStep,
    val host: TrainingHost,

    val capabilities: Loadable<CapabilityReport> = Loadable.Idle,
    /** Progress of the setup task, if any. */
    val setup: SetupProgress? = null,

    val hub: HubLookupState = HubLookupState.Idle,
    val models: Loadable<List<LocalModelRecord>> = Loadable.Idle,

    val datasets: Loadable<List<DatasetInfo>> = Loadable.Idle,
    val upload: UploadProgress? = null,
    val inspection: Loadable<DatasetReport> = Loadable.Idle,

    val validation: Loadable<ValidationReport> = Loadable.Idle,
    /** [canonicalJson] of the spec the last [validation] ran against. */
    val validatedCanonical: String? = null,

    val warningsAcknowledged: Boolean = false,

    val starting: Boolean = false,
    val started: StartResult? = null,

    val error: JobFailure? = null,
    val openIssues: List<SpecIssue> = emptyList(),
    /** Human-readable notice for the user. */
    val notice: String? = null,

    /** Set when the wizard was opened in re-train mode. */
    val retrain: RetrainContext? = null,

    /** The retrain data option currently being composed. */
    val composing: RetrainDataOption? = null,
    /** The retrain data option whose data is currently composed into the draft. */
    val composed: RetrainDataOption? = null,

    /** Whether output defaults are still pending. */
    val outputDefaultsPending: Boolean = false,
) {
    val report: CapabilityReport? get() = capabilities.valueOrNull

    /** Issues from validating the draft locally, computed once per snapshot. */
    val localIssues: List<SpecIssue> by lazy { draft.validate().issues }

    /** The canonical spec, computed once per snapshot. */
    val canonicalJson: String by lazy { draft.canonicalJson() }

    /** Hash of the spec. */
    val specHash: String by lazy { draft.specHash() }

    /** Local and host issues, de-duplicated by path and code. */
    val issues: List<SpecIssue> get() {
        // A report run against an older draft contributes no host issues.
        val hostIssues = currentValidation?.issues.orEmpty()
        // Local issues come first, so when both sides report the same path and code, the local
        // entry is the one kept.
        return (localIssues + hostIssues).distinctBy { it.path to it.code }
    }

    /** The host's verdict only counts if it validated the spec the user sees. */
    val currentValidation: ValidationReport?
        get() = validation.valueOrNull?.takeIf { validatedCanonical == canonicalJson }

    /**
     * Recomputed on every access, unlike the lazy values above.
     */
    val gate: StepGate get() = WizardGates.gate(step, draft, report)

    /**
     * Why Start is disabled, or null when it's enabled.
     */
    val startBlockedReason: String? get() {
        // Local errors are reported before any host state, so the user sees the problem they can
        // fix in the draft first.
        val localBlocker = localIssues.firstOrNull { it.isError }
        if (localBlocker != null)
            return "Fix ${JsonPointer.display(localBlocker.path)}: ${localBlocker.message}"

        // A failed validation blocks Start even if it ran against an older draft, because this
        // check comes before the staleness filter.
        if (validation is Loadable.Failed)
            return "The training host could not validate this spec — see the error above."

        // Null while validation is idle or loading, or when the report belongs to a different
        // canonical spec.
        val v = currentValidation ?: return "Waiting for the training host to validate this spec."
        val hostBlocker = v.issues.firstOrNull { it.isError }
        if (hostBlocker != null)
            return "The host refused ${JsonPointer.display(hostBlocker.path)}: ${hostBlocker.message}"

        // Host warnings count only when the report matches the current spec.
        val allWarnings = (localIssues + v.issues).any { it.severity == IssueSeverity.WARNING }
        if (allWarnings && !warningsAcknowledged)
            return "Acknowledge the warnings above to start."

        return null
    }
}
