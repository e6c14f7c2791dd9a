package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.TrainingController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Follows one job until its snapshot stream ends: feeds its events into the
 * selected-run facts, mirrors snapshots, and then reads the list again, settles
 * `following = false`, reloads the detail and loads the comparison samples.
 *
 * An event-subscription error is ignored; a snapshot-stream error is recorded as the
 * selected run's failure. Cancellation is always rethrown.
 */
internal suspend fun CoroutineScope.followJob(
    controller: TrainingController,
    jobId: String,
    model: TrainingJobsViewModel,
) {
    // Events run in a separate child coroutine so the snapshot collection below is never blocked
    // by them.
    launch {
        try {
            controller
                .events(jobId)
                .collect { event ->
                    model._state.update { current ->
                        if (current.selectedJobId != jobId) return@update current
                        current.copy(facts = current.facts.fold(event))
                    }
                }
        } catch (e: CancellationException) {
            // Rethrown so the catch-all below never swallows cancellation.
            throw e
        } catch (e: Exception) {
            // best-effort: snapshots continue without events
        }
    }
    var final: JobSnapshot? = null
    try {
        controller.observe(jobId).collect { snapshot ->
            model._state.update { current ->
                if (current.selectedJobId != jobId) return@update current
                current.copy(snapshot = snapshot)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        model._state.update { current ->
            if (current.selectedJobId != jobId) return@update current
            current.copy(detailError = failureOf(e))
        }
    }
    // The listed row is what a run no longer followed shows, so the list is read again first.
    model.refresh(model._state.value.host)
    // Only this job's id is cleared, since a newer follow may have replaced it.
    if (model.followingId == jobId) model.followingId = null
    // The snapshot stream has ended: the selected job is no longer followed.
    model._state.update { current ->
        if (current.selectedJobId != jobId) return@update current
        current.copy(following = false)
    }
    model.loadDetail(jobId)
    // Null unless the current snapshot belongs to this job.
    final = model._state.value.snapshot.takeIf { it?.summary?.id == jobId }
    model.loadCompareSamples(jobId, final)
}
