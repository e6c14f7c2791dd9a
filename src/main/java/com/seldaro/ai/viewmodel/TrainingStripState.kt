/*
 * Chooses at most one training job to summarize in a one-line status strip, giving its text, tone,
 * whether it pulses, and the job id to link to. `of` checks the list in fixed priority order and
 * returns on the first match; within each tier, list order decides which job wins. `ackKey` builds
 * the key the caller's acknowledged set is matched against, and `activeText` formats jobs that are
 * running.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary

import kotlin.ranges.coerceIn

data class TrainingStripState(
    val text: String,
    val tone: Tone,
    val pulse: Boolean,
    val jobId: String?,
) {
    enum class Tone { INFO, WARNING, DANGER }

    companion object {
        /** Failed beats paused, paused beats active jobs, active jobs beat queued ones.
         * Failed or paused jobs the user already acknowledged are skipped. */
        fun of(jobs: List<TrainingJobSummary>, acknowledged: Set<String>): TrainingStripState? {
            (jobs.firstOrNull {
                // The key includes the attempt, so a retried job that fails again shows up even if
                // its earlier failure was acknowledged.
                it.state == JobState.FAILED && ackKey(it) !in acknowledged
            } ?: jobs.firstOrNull {
                // An interrupted job counts as paused only once it is settled.
                it.state == JobState.INTERRUPTED && it.settled && ackKey(it) !in acknowledged
            })?.let { job ->
                return if (job.state == JobState.FAILED) {
                    TrainingStripState("Training failed · ${job.name}", Tone.DANGER, pulse = false, jobId = job.id)
                } else {
                    TrainingStripState("Training paused · ${job.name}", Tone.WARNING, pulse = false, jobId = job.id)
                }
            }
            // These four states share the same pulsing info strip; the first match in the list is
            // shown.
            jobs.firstOrNull {
                it.state == JobState.RUNNING || it.state == JobState.STARTING ||
                    it.state == JobState.STOPPING || it.state == JobState.FINALIZING
            }?.let { job ->
                return TrainingStripState(activeText(job), Tone.INFO, pulse = true, jobId = job.id)
            }
            val queued = jobs.filter { it.state == JobState.QUEUED }
            if (queued.isNotEmpty()) {
                // The last queued job in the list supplies the id and the phase. For example,
                // three queued jobs where the last has no known phase give "3 queued".
                val job = queued.last()
                val text = when (job.phase) {
                    "awaiting_runtime" -> "Setting up training runtime"
                    "awaiting_gpu" -> "Waiting for GPU"
                    "awaiting_memory" -> "Waiting for memory"
                    else -> "${queued.size} queued"
                }
                return TrainingStripState(text, Tone.INFO, pulse = false, jobId = job.id)
            }
            // A null result means nothing to show, such as an empty list or only acknowledged
            // failures.
            return null
        }

        fun ackKey(job: TrainingJobSummary): String = "${job.id}#${job.attempt}"

        private fun activeText(job: TrainingJobSummary): String {
            // This `when` is used as an expression, so it must cover every JobKind and a new kind
            // will not compile until it gets a verb.
            val verb = when (job.kind) {
                JobKind.TRAIN -> "Training"
                JobKind.PROVISION -> "Setting up"
                JobKind.IMPORT -> "Importing"
                JobKind.EXPORT -> "Converting"
                JobKind.EVAL -> "Comparing"
            }
            // The percentage is left out when the total is null or 0. Integer division truncates:
            // 45 of 200 steps gives 4500/200 = " 22%". The clamp keeps an overrun such as 250 of
            // 200 at 100%.
            val pct = job.stepsTotal?.takeIf { it > 0 }?.let {
                " ${(job.stepsDone * 100 / it).coerceIn(0, 100)}%"
            } ?: ""
            val eta = job.etaSeconds?.let { " · ETA ${WizardFormat.duration(it)}" } ?: ""
            val registering = if (job.state == JobState.FINALIZING) " · registering" else ""
            // A full result looks like "Training 22% · ETA … · registering".
            return "$verb$pct$eta$registering"
        }
    }
}
