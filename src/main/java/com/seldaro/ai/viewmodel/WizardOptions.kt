/*
 * Builds the option list for each wizard step from the spec draft and the host's CapabilityReport,
 * marking each value enabled or disabled with a reason. Without a report, the choices that depend
 * on it are disabled with NO_REPORT: every backend, each objective that passes the earlier checks,
 * and each adapter once an objective is picked. Objectives, adapters and artifacts all read the
 * backend through requestedBackend, requireAccelerator and effectiveBackend, so the defaults
 * ("auto", accelerator required) match across steps. When a parameter count is known, adapters
 * calls fitFor once per adapter to attach a memory badge.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.ArchHints
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.MemoryFitEstimator
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.SpecValues
import com.seldaro.ai.training.spec.TrainingSpecDraft

object WizardOptions {

    /**
     * Shared reason for disabling any option that needs the capability report.
     */
    private const val NO_REPORT = "Load this host's capabilities first (step 1)."

    // ── step 1 — where it runs ─────────────────────────────────────────

    fun backends(report: CapabilityReport?): List<WizardOption> =
        SpecValues.BACKENDS.map { backend ->
            when {
                // With no report no backend can be judged, so every backend is disabled.
                report == null ->
                    WizardOption(backend, WizardLabels.backend(backend), false, NO_REPORT)
                backend == "auto" -> {
                    // "auto" is resolved with an accelerator required, whatever the draft says,
                    // and the detail names the backend it picked.
                    val resolved = report.resolveBackend("auto", requireAccelerator = true)
                    if (resolved != null) {
                        WizardOption(
                            backend, WizardLabels.backend(backend), true,
                            detail = "uses ${WizardLabels.backend(resolved)} here",
                        )
                    } else {
                        WizardOption(
                            backend, WizardLabels.backend(backend), false,
                            report.backendUnavailableReason(true, "auto"),
                        )
                    }
                }
                else -> {
                    // Only hf-cpu is checked without an accelerator; "mlx", for example, is
                    // checked with requireAccelerator = true.
                    val requireAccelerator = backend != "hf-cpu"
                    if (report.resolveBackend(backend, requireAccelerator) != null) {
                        WizardOption(
                            backend, WizardLabels.backend(backend), true,
                            detail = if (backend == "hf-cpu") "slow; suits bases of 0.6B parameters or less" else null,
                        )
                    } else {
                        WizardOption(
                            backend, WizardLabels.backend(backend), false,
                            report.backendUnavailableReason(requireAccelerator, backend),
                        )
                    }
                }
            }
        }

    /**
     * An objective is disabled by the first failing check in this order: dataset format mismatch,
     * KTO on MLX, experimental without opt-in, missing report, then the capability check across
     * adapters.
     */
    fun objectives(draft: TrainingSpecDraft, report: CapabilityReport?): List<WizardOption> {
        val datasetFormat = draft.get(SpecLenses.DATASET_FORMAT)
        val backend = requestedBackend(draft)
        val acceleratorRequired = requireAccelerator(draft)
        // Only an explicit true opts in; an unset value counts as not allowed.
        val experimentalAllowed = draft.get(SpecLenses.ALLOW_EXPERIMENTAL) == true
        return SpecValues.OBJECTIVES.map { objective ->
            val usesExperimentalMlxPath =
                effectiveBackend(report, draft) == "mlx" && objective != "sft"
            val experimental = objective == "orpo" || usesExperimentalMlxPath
            // An objective absent from the map gets an empty set, so any chosen dataset format
            // disables it.
            val formatNeeded = SpecValues.FORMATS_FOR_OBJECTIVE[objective].orEmpty()
            val reason = when {
                // A null format, meaning none chosen yet, skips this check; otherwise the reason
                // lists every accepted format joined with " or ".
                datasetFormat != null && datasetFormat !in formatNeeded ->
                    "${objective.uppercase()} trains on ${formatNeeded.joinToString(" or ") { WizardLabels.format(it) }} data; " +
                        "this dataset is ${WizardLabels.format(datasetFormat)}."
                // Checked before the experimental gate, so KTO on MLX keeps this reason even when
                // experimental methods are allowed.
                effectiveBackend(report, draft) == "mlx" && objective == "kto" ->
                    "KTO is not available on MLX — train it on an hf-* backend (e.g. a remote CUDA target)."
                experimental && !experimentalAllowed -> when {
                    objective == "orpo" ->
                        "ORPO is experimental: tick \"Allow experimental methods\" first."
                    else ->
                        "${objective.uppercase()} on MLX runs through mlx-lm-lora and is experimental: " +
                            "tick \"Allow experimental methods\" first."
                }
                report == null -> NO_REPORT
                else -> {
                    // The objective stays enabled if at least one adapter passes; otherwise it
                    // shows the first non-null reason in ADAPTERS order.
                    val checks = SpecValues.ADAPTERS.map { adapter ->
                        report.checkMethod(
                            backend, objective, adapter, requireAccelerator = acceleratorRequired,
                        )
                    }
                    if (checks.any { it.allowed }) {
                        null
                    } else {
                        checks.firstNotNullOfOrNull { it.reason }
                    }
                }
            }
            WizardOption(
                value = objective,
                label = WizardLabels.objective(objective),
                enabled = reason == null,
                reason = reason,
                experimental = experimental,
            )
        }
    }

    /**
     * Adapters are disabled until an objective is picked and a report is loaded; a null paramCount
     * leaves every badge out.
     */
    fun adapters(
        draft: TrainingSpecDraft,
        report: CapabilityReport?,
        paramCount: Long?,
        arch: ArchHints = ArchHints(),
    ): List<WizardOption> {
        val objective = draft.get(SpecLenses.OBJECTIVE)
        val backend = requestedBackend(draft)
        val acceleratorRequired = requireAccelerator(draft)
        return SpecValues.ADAPTERS.map { adapter ->
            val reason = when {
                objective == null -> "Pick an objective first."
                report == null -> NO_REPORT
                else -> {
                    val check = report.checkMethod(
                        backend, objective, adapter, requireAccelerator = acceleratorRequired,
                    )
                    if (check.allowed) null else check.reason
                }
            }
            // Fit is estimated with the draft's adapter set to this one, so each option shows its
            // own memory need.
            val badge = paramCount?.let { fitFor(draft.with(SpecLenses.ADAPTER, adapter), report, it, arch) }
            WizardOption(
                value = adapter,
                label = WizardLabels.adapter(adapter),
                enabled = reason == null,
                reason = reason,
                detail = badge?.label,
            )
        }
    }

    /**
     * Every format is enabled; the detail lists the objectives whose accepted formats include it,
     * e.g. a format taken by sft and orpo reads "trains SFT, ORPO".
     */
    fun datasetFormats(): List<WizardOption> =
        SpecValues.DATASET_FORMATS.map { format ->
            val objectives = SpecValues.FORMATS_FOR_OBJECTIVE
                .filterValues { format in it }.keys.joinToString(", ") { it.uppercase() }
            WizardOption(
                value = format,
                label = WizardLabels.format(format),
                enabled = true,
                detail = "trains $objectives",
            )
        }

    /**
     * Uses effectiveBackend, so an "auto" request that resolves to MLX also blocks gguf_lora.
     */
    fun artifacts(draft: TrainingSpecDraft, report: CapabilityReport?): List<WizardOption> {
        val adapterName = draft.get(SpecLenses.ADAPTER)
        val useRsLora = draft.get(SpecLenses.USE_RSLORA) == true
        val backend = effectiveBackend(report, draft)
        return SpecValues.ARTIFACTS.map { artifact ->
            var reason: String? = null
            if (artifact == "gguf_lora") {
                // Blockers are collected rather than stopping at the first one, so DoRA together
                // with rsLoRA gives "...produced with DoRA, rsLoRA — request a merged GGUF...".
                val blockers = mutableListOf<String>()
                if (adapterName == "dora") blockers += "DoRA"
                if (useRsLora) blockers += "rsLoRA"
                if (adapterName == "full") blockers += "a full fine-tune"
                if (backend == "mlx") blockers += "the MLX backend"
                if (blockers.isNotEmpty()) {
                    reason = "A GGUF LoRA adapter cannot be produced with " +
                        blockers.joinToString(", ") +
                        " — request a merged GGUF (e.g. q4_k_m) instead."
                }
            } else if (artifact == "adapter" && adapterName == "full") {
                // Under a full fine-tune only this artifact and gguf_lora are disabled; the others
                // stay enabled.
                reason = "A full fine-tune trains no adapter."
            }
            WizardOption(
                value = artifact,
                label = WizardLabels.artifact(artifact),
                enabled = reason == null,
                reason = reason,
            )
        }
    }

    /**
     * Any preset other than quick and balanced gets the "more steps" detail.
     */
    fun presets(): List<WizardOption> =
        SpecValues.PRESETS.map { preset ->
            WizardOption(
                value = preset,
                label = WizardLabels.preset(preset),
                enabled = true,
                detail = when (preset) {
                    "quick" -> "one short pass — a smoke test of the data"
                    "balanced" -> "the default"
                    else -> "more steps, lower learning rate"
                },
            )
        }

    // ── effective values ───────────────────────────────────────────────

    fun requestedBackend(draft: TrainingSpecDraft): String =
        draft.get(SpecLenses.BACKEND) ?: "auto"

    /**
     * An unset draft value means an accelerator is required.
     */
    fun requireAccelerator(draft: TrainingSpecDraft): Boolean =
        draft.get(SpecLenses.REQUIRE_ACCELERATOR) ?: true

    /**
     * The backend that would actually launch, as far as this host can tell.
     *
     * Without a report, or when the report resolves nothing, the literal
     * request is used; an unresolved "auto" gives `null`.
     */
    fun effectiveBackend(report: CapabilityReport?, draft: TrainingSpecDraft): String? {
        val requested = requestedBackend(draft)
        report?.resolveBackend(requested, requireAccelerator(draft))?.let { return it }
        // An unresolved explicit request such as "mlx" is still returned, so the objective and
        // artifact checks treat the run as MLX.
        return requested.takeIf { it != "auto" }
    }

    // ── fit ────────────────────────────────────────────────────────────

    /**
     * What a run like [draft] needs against this host.
     */
    fun fitFor(
        draft: TrainingSpecDraft,
        report: CapabilityReport?,
        paramCount: Long,
        arch: ArchHints = ArchHints(),
    ): FitBadge {
        // The estimate is read from the draft's JSON, so it reflects whatever adapter and settings
        // the draft holds, including the substituted adapter from adapters.
        val estimate = MemoryFitEstimator.estimate(draft.json, paramCount, arch)
        // The report's own memory figure first, else the first accelerator
        // that reports its memory.
        val availableBytes = report?.memory?.availableBytes
            ?: report?.accelerators?.firstNotNullOfOrNull { it.memoryBytes }
        // A missing reserve counts as zero, while availableBytes stays null when neither the
        // report nor any accelerator gives a figure, and verdict receives that null.
        val reserveBytes = report?.memory?.reserveBytes ?: 0L
        return FitBadge(
            estimate = estimate,
            verdict = MemoryFitEstimator.verdict(estimate, availableBytes, reserveBytes),
        )
    }
}
