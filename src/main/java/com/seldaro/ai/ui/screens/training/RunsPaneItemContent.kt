/*
 * Renders one runs-list row for a given index. It looks up the summary at that index and marks the
 * row selected when its id equals the state's selected job id. Clicking the row opens that job.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingJobsViewModel

private class RunsPaneItemContent(private val items: List<TrainingJobSummary>, private val jobs: JobsUiState, private val environment: TrainingEnvironment, private val host: TrainingHost, private val vm: TrainingJobsViewModel) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        // The index must be within items; an out-of-range index throws.
        val summary = items[i]
        RunRow(
            job = summary,
            selected = summary.id == jobs.selectedJobId,
            host = environment.label(host),
            onClick = { vm.openJob(summary.id) },
        )
    }
}
