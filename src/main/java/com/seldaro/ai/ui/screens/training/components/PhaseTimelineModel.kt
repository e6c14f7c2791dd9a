package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobPhases
import com.seldaro.ai.training.JobState

/**
 * Pure projection of a job's known phases onto timeline entries — the
 * screen-side twin of the engine's phase vocabulary ([JobPhases]). The
 * composable just renders what this returns.
 *
 * Known phases are the ones below. A live phase outside the known set is
 * shown as an extra entry ahead of the known phases instead of dropping the
 * live detail. A queued job shows its queued phase (or "waiting") as current.
 */
object PhaseTimelineModel {

    fun phasesOf(kind: JobKind): List<String> = when (kind) {
        JobKind.TRAIN -> JobPhases.TRAIN_PHASES
        JobKind.EXPORT -> JobPhases.EXPORT_PHASES
        JobKind.IMPORT -> listOf("hashing", "copying", "promoting")
        JobKind.EVAL -> listOf("loading", "generating")
        // No fixed phase vocabulary for provisioning.
        JobKind.PROVISION -> emptyList()
    }

    /** Timeline entries for [kind] at [state]/[phase], in phase order. */
    fun of(
        kind: JobKind,
        state: JobState,
        phase: String?,
    ): List<Pair<String, PhaseStatus>> {
        val known = phasesOf(kind)
        // A succeeded job ignores the live phase and marks every known phase done. For PROVISION
        // this returns an empty list.
        if (state == JobState.SUCCEEDED) {
            return known.map { it to PhaseStatus.DONE }
        }
        if (state == JobState.QUEUED) {
            // A phase is kept only if it is a queued phase. Otherwise "waiting" is used, which
            // label() shows as "waiting in queue". For example, a queued TRAIN job with a null
            // phase gives waiting (current), then every TRAIN phase as pending.
            val waiting = (phase?.takeIf(JobPhases.QUEUED_PHASES::contains) ?: "waiting")
            return listOf(waiting to PhaseStatus.CURRENT) + known.map { it to PhaseStatus.PENDING }
        }
        // A null or unrecognised phase gives -1 here.
        val index = known.indexOf(phase)
        if (index < 0) {
            // Unknown / absent live phase: show it as the single current step
            // ahead of the known backbone rather than lying about position.
            val live = phase?.let { it to if (state == JobState.FAILED) PhaseStatus.FAILED else PhaseStatus.CURRENT }
            return listOfNotNull(live) + known.map { it to PhaseStatus.PENDING }
        }
        // FAILED is matched before `resumable` below, so `resumable` only changes the result for
        // cancelled or interrupted jobs. For example, with phases [a, b, c], phase b and
        // CANCELLED, the result is a done, b pending, c pending.
        val resumable = state == JobState.FAILED || state == JobState.CANCELLED || state == JobState.INTERRUPTED
        return known.mapIndexed { i, name ->
            name to when {
                i < index -> PhaseStatus.DONE
                i == index && state == JobState.FAILED -> PhaseStatus.FAILED
                // A cancelled or interrupted job shows its last known phase as pending.
                i == index && resumable -> PhaseStatus.PENDING
                i == index -> PhaseStatus.CURRENT
                else -> PhaseStatus.PENDING
            }
        }
    }

    /** Human label for a raw phase id: known waits get a phrase, otherwise underscores become spaces. */
    fun label(phase: String): String = when (phase) {
        "awaiting_runtime" -> "waiting for runtime setup"
        "awaiting_gpu" -> "waiting for the GPU"
        "awaiting_memory" -> "waiting for memory"
        "waiting" -> "waiting in queue"
        else -> phase.replace('_', ' ')
    }
}
