package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.viewmodel.WizardFormat

/**
 * Run numbers in operator vocabulary.
 */
internal object JobStats {
    /** Steps to observe before an estimate is shown. */
    const val ETA_MIN_STEPS = 10L

    /**
     * An unknown total shows as "40 / ?".
     */
    fun step(s: TrainingJobSummary): String = "${s.stepsDone} / ${s.stepsTotal ?: "?"}"

    /** Null while the total step count is unknown — an indeterminate bar, not a 0% one. */
    fun progress(s: TrainingJobSummary): Float? {
        // A zero or negative total also yields null, which avoids a divide by zero.
        val total = s.stepsTotal?.toFloat()?.takeIf { it > 0f } ?: return null
        // Overshoot is clamped. For example, 120 of 100 steps gives 1.0.
        return (s.stepsDone / total).coerceIn(0f, 1f)
    }

    fun eta(s: TrainingJobSummary): String {
        // A settled run has no remaining time, regardless of what it last reported.
        if (s.settled) return "—"
        // This is checked before `etaSeconds`, so after 9 steps it shows "estimating…" even when
        // an estimate exists.
        if (s.stepsDone < ETA_MIN_STEPS) return "estimating…"
        val eta = s.etaSeconds ?: return "estimating…"
        return WizardFormat.duration(eta)
    }

    /** Value and its vs-start delta, where start is the run's own first reading. */
    fun trainLoss(s: TrainingJobSummary, firstLoss: Double?): Pair<String, String?> =
        WizardFormat.loss(s.lastLoss) to WizardFormat.deltaPct(s.lastLoss, firstLoss)

    fun evalLoss(s: TrainingJobSummary): Pair<String, String?> {
        val delta = WizardFormat.deltaPct(s.lastEvalLoss, s.baselineEvalLoss)
        return WizardFormat.loss(s.lastEvalLoss) to delta?.let { "$it vs base" }
    }

    /** Backend chip for one job row: the backend name and the device label, either alone when the other is missing. */
    fun backendChip(s: TrainingJobSummary, device: String?): String {
        // With no device either, this falls back to "backend pending".
        if (s.backend == null) return device ?: "backend pending"
        // For example, "CUDA · <device>". A null device leaves just "CUDA".
        return listOfNotNull(JobStateLabels.backend(s.backend), device).joinToString(" · ")
    }
}
