package com.seldaro.communication.job.repository

import com.seldaro.core.feature.job.model.Job
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for [JobRepository] for the jobs state
 */
interface IJobRepository {
  val allJobs: StateFlow<ArrayList<Job>>
  val selectedJob: StateFlow<Job?>
  val searchQuery: StateFlow<String>

  /**
   * Returns every exposed state to the empty value it starts with.
   */
  fun reset()
}
