package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary

/** Full Jobs screen state. */
data class JobsUiState(
    val host: TrainingHost,
    val jobs: List<TrainingJobSummary> = emptyList(),
    val filter: JobListFilter = JobListFilter.ALL,
    val loading: Boolean = false,
    val hostError: JobFailure? = null,
    val selectedJobId: String? = null,
    val detail: TrainingJobDetail? = null,
    val snapshot: JobSnapshot? = null,
    val facts: JobFacts = JobFacts(),
    val compareSamples: List<ModelTestSample> = emptyList(),
    val trainingRoot: String? = null,
    /** The user wants this selection tracked live. */
    val following: Boolean = false,
    val detailError: JobFailure? = null,
    val busy: String? = null,
    val actionError: JobFailure? = null,
    val notice: String? = null,
) {

    /** Jobs after the active filter (the FULL list stays in [jobs]). */
    val visibleJobs: List<TrainingJobSummary>
        get() = jobs.filter { filter.matches(it) }

    /**
     * The currently selected job, from the best source available: the live snapshot if it is
     * being followed, else the listed summary, else any summary we have for the id.
     */
    val selectedSummary: TrainingJobSummary?
        get() {
            // Without a selection the result is null, even if a snapshot or detail is still held.
            val id = selectedJobId ?: return null
            // A snapshot left over from an earlier selection carries a different id and is
            // ignored.
            val fromSnapshot = snapshot?.summary?.takeIf { it.id == id }
            val fromList = jobs.firstOrNull { it.id == id }
            // A live summary is only trusted first when we are actually following this job;
            // otherwise the listed summary takes precedence.
            val follow = if (following) fromSnapshot else null
            // When not following, the snapshot still outranks the detail summary; every source is
            // matched against the selected id, so a stale payload never appears.
            return follow ?: fromList ?: fromSnapshot ?: detail?.summary?.takeIf { it.id == id }
        }
}
