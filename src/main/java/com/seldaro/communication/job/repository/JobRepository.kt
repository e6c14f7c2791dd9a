/*
 * Keeps the job feed's state in three StateFlows, one each for the job list, the selected job and
 * the search query. Each flow is exposed read-only, and internal functions change the list and the
 * selection. reset() returns all three to their empty starting values.
 */
package com.seldaro.communication.job.repository

import com.seldaro.core.feature.job.model.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Job Repository - Single source of truth for jobs.
 *
 * Responsibilities:
 * - Cache job listings
 * - Track selected job
 * - Track search query
 */
class JobRepository : IJobRepository {

  private val _allJobsState = MutableStateFlow<ArrayList<Job>>(arrayListOf())
  override val allJobs: StateFlow<ArrayList<Job>> = _allJobsState

  internal suspend fun emitAllJobs(value: ArrayList<Job>) {
    _allJobsState.emit(value)
  }

  internal fun removeJob(id: String) {
    // A new list is built from the filtered copy, so when no job has this id the result equals the
    // current list and collectors see no new emission.
    _allJobsState.update { current -> ArrayList(current.filter { it.id != id }) }
  }

  private val _selectedJobState = MutableStateFlow<Job?>(null)
  override val selectedJob: StateFlow<Job?> = _selectedJobState

  internal fun setSelectedJob(value: Job?) {
    _selectedJobState.value = value
  }

  private val _searchQueryState = MutableStateFlow("")
  override val searchQuery: StateFlow<String> = _searchQueryState

  override fun reset() {
    _allJobsState.value = arrayListOf()
    _selectedJobState.value = null
    _searchQueryState.value = ""
  }
}
