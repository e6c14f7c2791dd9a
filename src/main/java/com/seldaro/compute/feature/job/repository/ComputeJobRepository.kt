/*
 * Holds compute-job screen state as a set of `MutableStateFlow`s. Each flow is exposed publicly as
 * a read-only `StateFlow` and written by same-module code through an internal suspend setter. The
 * state covers the search query, filtered and unfiltered job lists, current selection, accumulated
 * log lines, stats, loading flag, error text and pagination. `selectJob` writes through the
 * repository's own background scope, while `appendLogs`, `clearLogs` and `clear` write
 * synchronously on the caller's thread. `clear` returns every flow to its initial value.
 */
package com.seldaro.compute.feature.job.repository

import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComputeJobRepository {

    /**
     * `SupervisorJob` keeps one failed launch from cancelling the scope for later ones. Uncaught
     * exceptions go to the logging handler, and work runs on `Dispatchers.Default`.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ComputeJobRepository"))

    // region Job list + selection
    private val _searchQueryState: MutableStateFlow<String> = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQueryState

    /**
     * `MutableStateFlow.emit` never suspends and ignores a value equal to the current one, so
     * re-emitting an equal value notifies no collector.
     */
    internal suspend fun emitSearchQuery(value: String) {
        _searchQueryState.emit(value)
    }

    /**
     * The initial value is an empty `ArrayList`, even though the flow is typed as `List`.
     */
    private val _allJobsState: MutableStateFlow<List<ComputeJob>> = MutableStateFlow(arrayListOf())
    val allJobs: StateFlow<List<ComputeJob>> = _allJobsState

    internal suspend fun emitAllJobs(value: List<ComputeJob>) {
        _allJobsState.emit(value)
    }

    /**
     * Unlike `allJobs`, this flow is typed as `ArrayList`, so the setter and `clear` must supply
     * an `ArrayList`.
     */
    private val _allUnFilteredJobsState: MutableStateFlow<ArrayList<ComputeJob>> = MutableStateFlow(arrayListOf())
    val allUnFilteredJobs: StateFlow<ArrayList<ComputeJob>> = _allUnFilteredJobsState

    internal suspend fun emitAllUnFilteredJobs(value: ArrayList<ComputeJob>) {
        _allUnFilteredJobsState.emit(value)
    }

    private val _currentJobState: MutableStateFlow<ComputeJob?> = MutableStateFlow(null)
    val currentJob: StateFlow<ComputeJob?> = _currentJobState

    internal suspend fun emitCurrentJob(value: ComputeJob?) {
        _currentJobState.emit(value)
    }
    // endregion

    // region Live logs + stats
    private val _liveLogsState: MutableStateFlow<List<String>> = MutableStateFlow(emptyList())
    val liveLogs: StateFlow<List<String>> = _liveLogsState

    internal suspend fun emitLiveLogs(value: List<String>) {
        _liveLogsState.emit(value)
    }

    private val _statsState: MutableStateFlow<ComputeStatsResponse?> = MutableStateFlow(null)
    val stats: StateFlow<ComputeStatsResponse?> = _statsState

    internal suspend fun emitStats(value: ComputeStatsResponse?) {
        _statsState.emit(value)
    }
    // endregion

    // region Loading / error / pagination
    private val _isLoadingState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    private val _errorState: MutableStateFlow<String?> = MutableStateFlow(null)
    val error: StateFlow<String?> = _errorState

    internal suspend fun emitError(value: String?) {
        _errorState.emit(value)
    }

    private val _paginationState: MutableStateFlow<PaginationState> = MutableStateFlow(PaginationState())
    val pagination: StateFlow<PaginationState> = _paginationState

    internal suspend fun emitPagination(value: PaginationState) {
        _paginationState.emit(value)
    }
    // endregion

    fun selectJob(job: ComputeJob) {
        // The emit runs later on the background scope, so `currentJob` may still hold the previous
        // value when this returns.
        scope.launch { _currentJobState.emit(job) }
    }

    fun appendLogs(lines: List<String>) {
        // `update` retries its compare-and-set, so concurrent appends do not lose lines. For
        // example, ["a"] plus ["b","c"] gives ["a","b","c"].
        _liveLogsState.update { it + lines }
    }

    fun clearLogs() {
        _liveLogsState.value = emptyList()
    }

    /**
     * Assigns every state synchronously. Coroutines already launched by selectJob can
     * still emit after this returns.
     */
    fun clear() {
        // Each assignment is visible on its own, so a collector running during `clear` can observe
        // some flows reset and others not yet reset.
        _searchQueryState.value = ""
        _allJobsState.value = arrayListOf()
        _allUnFilteredJobsState.value = arrayListOf()
        _currentJobState.value = null
        _liveLogsState.value = emptyList()
        _statsState.value = null
        _isLoadingState.value = false
        _errorState.value = null
        // This is the same default `PaginationState` used as the initial value above.
        _paginationState.value = PaginationState()
    }
}
