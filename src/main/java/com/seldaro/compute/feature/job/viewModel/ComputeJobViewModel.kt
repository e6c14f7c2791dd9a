package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.network.ComputeJobNetwork
import com.seldaro.compute.feature.job.repository.ComputeJobRepository
import com.seldaro.compute.feature.job.repository.PaginationState
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * [AppViewModel] implementation for compute jobs.
 *
 * All async work follows the same pattern:
 * ```
 * scope.launch { ComputeJobNetwork.shared().method { response -> callback(response) } }
 * ```
 * The repository is taken from the Koin root scope, so its state outlives this view model.
 */
class ComputeJobViewModel : AppViewModel() {

    val json: Json = AppJson.json

    /** Repository obtained from the Koin root scope. */
    val repository: ComputeJobRepository =
        KoinPlatform.getKoin().get<ComputeJobRepository>()

    // ── Persistent state ──────────────────────────────────────────────────────

    val allUnFilteredJobs: StateFlow<List<ComputeJob>> =
        repository.allUnFilteredJobs

    // ── Derived StateFlow aliases (convenience for Compose callers) ───────────

    val allJobs: StateFlow<List<ComputeJob>> get() = repository.allJobs
    /**
     * These are getters, so every read goes to the repository's current flow rather than a
     * reference captured at construction.
     */
    val currentJob: StateFlow<ComputeJob?> get() = repository.currentJob
    val searchQuery: StateFlow<String> get() = repository.searchQuery
    val liveLogs: StateFlow<List<String>> get() = repository.liveLogs
    val stats: StateFlow<ComputeStatsResponse?> get() = repository.stats
    val jobIsLoading: StateFlow<Boolean> get() = repository.isLoading
    val error: StateFlow<String?> get() = repository.error
    val pagination: StateFlow<PaginationState> get() = repository.pagination

    // ── AppViewModel overrides ────────────────────────────────────────────────

    override fun changeSearchQuery(value: String) {
        // The query emit and the search run in separate coroutines. The search is handed the value
        // directly instead of reading searchQuery, so it never sees an older query.
        scope.launch { repository.emitSearchQuery(value) }
        performSearch(value)
    }

    override fun performSearch(value: String) {
        scope.launch { emitSearchResults(value) }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Public API methods – one per network call
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Submits a new compute job.
     */
    fun submitJob(request: SubmitComputeJobRequest, callBack: (Boolean) -> Unit) {
        // This is called synchronously, so loading shows before the coroutine is dispatched. The
        // repository's isLoading flag is set separately inside it.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            // Clear any earlier error so a past failure isn't shown while this request is pending.
            repository.emitError(null)
            ComputeJobNetwork.shared().submitJob(request) { response ->
                stopLoading()
                // The responded hook runs on both outcomes, before the accepted or rejected
                // branch.
                scope.launch { emitNotLoading() }
                val payload = response?.payload
                // Success requires a non-empty jobId. A response whose payload has a blank jobId
                // goes down the rejected path.
                if (payload != null && payload.jobId.isNotEmpty()) {
                    // callBack runs after the accepted job is stored, so the caller sees the new
                    // repository state.
                    scope.launch {
                        addCreatedJob(payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "submitJob: null response or payload")
                    // The rejected hook receives the raw response, which may be null.
                    scope.launch { reportSubmitFailure(response) }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Bulk-submits a list of compute jobs.
     */
    fun bulkSubmitJobs(request: BulkSubmitComputeJobRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeJobNetwork.shared().bulkSubmitJob(request) { response ->
                stopLoading()
                scope.launch { hideLoadingAfterBulkSubmit() }
                val payload = response?.payload
                // An empty result list is treated as failure, the same as a null payload.
                if (payload != null && payload.isNotEmpty()) {
                    scope.launch {
                        emitMergedJobs(payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "bulkSubmitJobs: null response or payload")
                    scope.launch { emitBulkSubmitError(response) }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Retrieves details for a specific job.
     */
    fun retrieveJob(request: RetrieveComputeJobRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeJobNetwork.shared().retrieveJob(request) { response ->
                stopLoading()
                scope.launch { emitRetrieveLoadingStopped() }
                val payload = response?.payload
                if (payload != null && payload.jobId.isNotEmpty()) {
                    scope.launch {
                        emitCurrentJob(payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "retrieveJob: null response or payload")
                    scope.launch { emitRetrieveJobError(response) }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Cancels a job.
     */
    fun cancelJob(request: CancelComputeJobRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeJobNetwork.shared().cancelJob(request) { response ->
                stopLoading()
                scope.launch { hideLoadingAfterCancel() }
                val payload = response?.payload
                if (payload != null && payload.jobId.isNotEmpty()) {
                    scope.launch {
                        emitCancelledJob(payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "cancelJob: null response or payload")
                    scope.launch { emitCancelError(response) }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Retries a job.
     */
    fun retryJob(request: RetryComputeJobRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeJobNetwork.shared().retryJob(request) { response ->
                stopLoading()
                scope.launch { emitRetryLoadingStopped() }
                val payload = response?.payload
                if (payload != null && payload.jobId.isNotEmpty()) {
                    scope.launch {
                        emitRetriedJobs(payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "retryJob: null response or payload")
                    scope.launch { reportRetryFailure(response) }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Lists jobs together with their pagination data.
     */
    fun listJobs(request: ListComputeJobsRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeJobNetwork.shared().listJobs(request) { response ->
                stopLoading()
                scope.launch { hideLoadingAfterList() }
                val payload = response?.payload
                // Unlike the other calls, only a null payload counts as failure here. An empty
                // list is a valid empty page; the page fields come from the response itself.
                if (response != null && payload != null) {
                    scope.launch {
                        emitListedJobs(payload, response)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "listJobs: null response or payload")
                    scope.launch { emitListJobsError(response) }
                    callBack(false)
                }
            }
        }
    }

    /**
     * Fetches compute statistics from the server.
     */
    fun refreshStats(callBack: (Boolean) -> Unit) {
        // Stats refresh leaves the loading indicators and the error flow alone, so it can run
        // alongside other requests.
        scope.launch {
            ComputeJobNetwork.shared().getStats { response ->
                if (response != null) {
                    // As with the other calls, callBack(true) fires after the stats are stored.
                    scope.launch {
                        emitRefreshedStats(response)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "refreshStats: null response")
                    callBack(false)
                }
            }
        }
    }

    /**
     * Clears all accumulated log lines.
     */
    fun clearLiveLogs() {
        repository.clearLogs()
    }

    /**
     * Appends a batch of log lines to the in-memory buffer.
     */
    fun appendLiveLogs(lines: List<String>) {
        repository.appendLogs(lines)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Log streaming
    // ─────────────────────────────────────────────────────────────────────────

    private var streamingJob: Job? = null

    /**
     * Streams [jobId]'s logs in the background, replacing any running stream
     * and clearing the log buffer first.
     */
    fun streamLogs(jobId: String) {
        // Stop the old stream before clearing, so lines from a previous job can't land in the
        // fresh buffer. Only one stream writes to liveLogs at a time.
        stopStreaming()
        clearLiveLogs()
        // This two-argument streamLogs is a different function from this method, so the call is
        // not recursion. The handle is kept so stopStreaming can cancel it.
        streamingJob = scope.launch { streamLogs(this, jobId) }
    }

    /** Cancels the current background streaming loop (if any). */
    fun stopStreaming() {
        streamingJob?.cancel()
        // Setting the field to null makes a repeated stopStreaming call a no-op.
        streamingJob = null
    }

    companion object {
        private const val TAG = "ComputeJobViewModel"
        /** Initial reconnect back-off in ms. */
        private const val STREAM_RECONNECT_MIN_BACKOFF_MS = 1_000L
        /** Maximum reconnect back-off in ms (~30 s). */
        private const val STREAM_RECONNECT_MAX_BACKOFF_MS = 30_000L
    }
}
