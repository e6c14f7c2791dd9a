package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingJobSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Stable code for a throwable that isn't a classified [TrainingException]. */
const val UNEXPECTED_ERROR = "unexpected_error"

/** The throwable as a [JobFailure]; classified training errors keep their own. */
fun failureOf(e: Throwable): JobFailure {
    if (e is TrainingException) return e.toFailure()
    // Falls back to the class name, then a fixed text, because the message can be null and
    // anonymous classes have no simple name.
    val detail = e.message ?: e::class.simpleName ?: "unexpected error"
    return JobFailure(
        code = UNEXPECTED_ERROR,
        message = detail,
        retryable = true,
        hint = "Try again; if it keeps failing, the app log (Logs & Diagnostics) has the details.",
    )
}

/**
 * Coordinates the training jobs list and the detail view of an open job
 * for the selected training host. Each host gets its own
 * [TrainingController] via [controllerFor]; a failed load lands on that
 * host's error state.
 */
class TrainingJobsViewModel(
    internal val controllerFor: (TrainingHost) -> TrainingController,
    initialHost: TrainingHost,
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default.limitedParallelism(1),
    ),
    /** Seam for tests: the remote poll interval. */
    internal val remotePollMillis: Long = REMOTE_POLL_MILLIS,
) {

    internal val _state = MutableStateFlow(JobsUiState(initialHost))

    val state: StateFlow<JobsUiState> = _state.asStateFlow()

    /**
     * Resolved against the current host on every read; code that must stay on one host across a
     * suspension copies it into a local first.
     */
    private val controller: TrainingController
        get() = controllerFor(_state.value.host)

    /**
     * These plain fields are only touched from coroutines in scope, which with the default
     * single-slot dispatcher run one at a time.
     */
    private var hostJob: Job? = null
    private var followJob: Job? = null
    internal var followingId: String? = null

    /** Point the view model at a training host and (re)load its list.
     *
     *  Re-selecting the host whose load is still active is a no-op.
     *  Otherwise the previous host's load and live follow are dropped
     *  and the state starts over for the new host, keeping the filter. */
    fun selectHost(host: TrainingHost) {
        scope.launch {
            // A finished or failed load does not count as active, so re-selecting the same host
            // afterwards reloads it.
            if (_state.value.host == host && hostJob?.isActive == true) return@launch
            hostJob?.cancel()
            stopFollowing()
            _state.value = JobsUiState(host = host, filter = _state.value.filter, loading = true)
            // Tracked so the next host switch can cancel this load (and its polling) before it lands.
            hostJob = launch { selectHostPolling(this@TrainingJobsViewModel, host) }
        }
    }

    fun setFilter(filter: JobListFilter) {
        _state.update { it.copy(filter = filter) }
    }

    fun refresh() {
        // Not tracked in hostJob; if the host changes meanwhile, the host checks in refresh and
        // onJobs drop its result.
        scope.launch { refresh(_state.value.host) }
    }

    internal suspend fun refresh(host: TrainingHost) {
        try {
            // At most 200 rows come back, so an open job outside them gets no row here.
            val rows = controllerFor(host).list(JobFilter(limit = 200))
            onJobs(host, rows)
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so it is rethrown first rather than shown as
            // a load error.
            throw e
        } catch (e: Exception) {
            // An error for a host no longer selected is discarded.
            _state.update { ui ->
                if (ui.host != host) ui
                else ui.copy(loading = false, hostError = failureOf(e))
            }
        }
    }

    internal fun onJobs(host: TrainingHost, rows: List<TrainingJobSummary>) {
        val ui = _state.value
        // Rows from a host switched away from are ignored.
        if (ui.host != host) return
        _state.update { it.copy(jobs = rows, loading = false, hostError = null) }
        // Reconcile an open job: start following it if its row is still
        // unsettled and nothing follows it yet.
        val openId = ui.selectedJobId ?: return
        // No row for the open job means no follow is started.
        val nowSettled = rows.firstOrNull { it.id == openId }?.settled ?: return
        if (!nowSettled && followingId == null) follow(openId)
    }

    // --- Detail ------------------------------------------------------

    fun openJob(jobId: String) {
        scope.launch {
            // Old job data is cleared first so nothing from the previous job shows while the new
            // one loads.
            _state.update {
                it.copy(
                    selectedJobId = jobId,
                    detail = null,
                    detailError = null,
                    facts = JobFacts(),
                    compareSamples = emptyList(),
                    actionError = null,
                    notice = null,
                )
            }
            // Runs in its own coroutine, so following starts without waiting for the detail fetch.
            loadDetail(jobId)
            follow(jobId)
        }
    }

    fun closeJob() {
        scope.launch {
            stopFollowing()
            _state.update {
                it.copy(
                    selectedJobId = null, detail = null, detailError = null,
                    facts = JobFacts(), compareSamples = emptyList(),
                )
            }
        }
    }

    internal fun loadDetail(jobId: String) {
        scope.launch {
            try {
                val snap = controller.get(jobId)
                // A result for a job that is no longer open is dropped; a null snapshot becomes
                // job_not_found.
                _state.update { ui ->
                    if (ui.selectedJobId != jobId) ui
                    else if (snap == null) ui.copy(
                        detailError = FailureCodes.failure(
                            "job_not_found", "No job $jobId on this host.",
                        ),
                    )
                    else ui.copy(detail = snap)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { ui ->
                    if (ui.selectedJobId == jobId) ui.copy(detailError = failureOf(e)) else ui
                }
            }
        }
    }

    /** Fetch rating feedback for every distinct model variant of an eval
     *  job's samples and keep the rows that belong to this job.
     *  Best-effort: a variant whose fetch fails contributes no ratings. */
    internal suspend fun loadCompareSamples(jobId: String, snap: JobSnapshot?) {
        if (snap?.summary?.kind != JobKind.EVAL) return
        val variants = snap.samples.map { it.variant }.filter { it.isNotBlank() }.distinct()
        val controller = controller
        val attributed = variants.flatMap { variant ->
            try {
                controller.feedback(variant)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        }.filter { it.jobId == jobId }
        _state.update { ui -> if (ui.selectedJobId == jobId) ui.copy(compareSamples = attributed) else ui }
    }

    /** Follow a job's progress until it settles, replacing any earlier
     *  follow. */
    private fun follow(jobId: String) {
        // Only one follow runs at a time.
        followJob?.cancel()
        // Captured so a later host switch cannot redirect this follow to another host.
        val controller = controller
        followingId = jobId
        _state.update { ui ->
            if (ui.selectedJobId != jobId) ui
            else ui.copy(facts = JobFacts(), following = true)
        }
        followJob = scope.launch {
            this.followJob(controller, jobId, this@TrainingJobsViewModel)
        }
    }

    private fun stopFollowing() {
        followJob?.cancel()
        followJob = null
        followingId = null
        // Clears the flag even when nothing was being followed.
        _state.update { it.copy(following = false) }
    }

    // --- Actions -----------------------------------------------------

    fun cancel(mode: StopMode) = action("cancel") { c, id -> "Job is ${c.cancel(id, mode).wire}." }

    fun resume(overrides: ResumeOverrides? = null) =
        action("resume", refollow = true) { c, id -> c.resume(id, overrides).let { "Resumed as job ${it.jobId} (${it.state.wire})." } }

    fun retryExport() = action("retry_export", refollow = true) { c, id -> c.retryExport(id).let { "Export retried as job ${it.jobId} (${it.state.wire})." } }

    fun retryRegistration() =
        action("retry_registration", refollow = true) { c, id -> "Registration is ${c.retryRegistration(id).wire}." }

    fun delete() = action("delete") { c, id -> if (c.delete(id)) "Job deleted." else "The job was not deleted." }

    fun rate(sample: ModelTestSample) =
        action("rate") { c, _ -> "Rating saved (#${c.recordFeedback(sample)})." }

    /** Start a comparison; opens the job it creates on success. Not tied
     *  to the open job. */
    fun compare(request: CompareRequest) {
        scope.launch {
            // Actions and comparisons share the busy slot; a request while busy is dropped, not
            // queued.
            if (_state.value.busy != null) return@launch
            _state.update { it.copy(busy = "compare", actionError = null, notice = null) }
            try {
                val result = controller.compare(request)
                // Busy is cleared before the list refresh, whose own failures land on error, not
                // actionError.
                _state.update { it.copy(busy = null) }
                refresh(_state.value.host)
                // The refresh runs inline, so the list is updated before the new job opens.
                openJob(result.jobId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = null, actionError = failureOf(e)) }
            }
        }
    }

    fun dismissNotice() {
        _state.update { it.copy(actionError = null, notice = null) }
    }

    private fun action(
        name: String,
        refollow: Boolean = false,
        block: suspend (TrainingController, String) -> String,
    ) {
        scope.launch {
            // With no open job the action does nothing.
            val jobId = _state.value.selectedJobId ?: return@launch
            if (_state.value.busy != null) return@launch
            _state.update { it.copy(busy = name, actionError = null, notice = null) }
            try {
                val notice = block(controller, jobId)
                _state.update { it.copy(busy = null, notice = notice) }
                refresh(_state.value.host)
                // Re-read the open job, and follow it again when the
                // action restarts it.
                loadDetail(jobId)
                // Only actions that restart the job pass refollow; cancel and delete do not follow
                // again.
                if (refollow) follow(jobId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = null, actionError = failureOf(e)) }
            }
        }
    }

    /** Cancel the scope and everything running in it. */
    fun close() {
        // After this the view model cannot be reused; later calls launch nothing.
        scope.cancel()
    }

    companion object {
        /** Default remote poll interval. */
        const val REMOTE_POLL_MILLIS = 5_000L
    }
}
