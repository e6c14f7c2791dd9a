/*
 * Exposes the shared job list and selected job to the UI, and runs retrieve, create, update and
 * delete calls through JobNetwork. Each successful network callback stores the payload in
 * JobDatabaseTable and then re-emits the repository's job list, so observers of allJobs see both
 * the stored and the server results. Failures in retrieve and delete set the error flow, which
 * stays set until clearError runs or a later retrieve succeeds.
 */
package com.seldaro.communication.job.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.job.handler.JobHandler
import com.seldaro.communication.job.network.DeleteJobRequest
import com.seldaro.communication.job.network.JobNetwork
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.job.model.Job
import com.seldaro.core.feature.job.network.CreateJobRequest
import com.seldaro.core.feature.job.network.RetrieveJobRequest
import com.seldaro.core.feature.job.network.UpdateJobRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.job.JobDatabaseTable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class JobViewModel : AppViewModel() {

    /**
     * Taken once when the view model is built; allJobs and selectedJob read through to this
     * repository on every access.
     */
    private val repository = JobHandler.shared().repository

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val allJobs: StateFlow<ArrayList<Job>>
        get() = repository.allJobs
    val selectedJob: StateFlow<Job?>
        get() = repository.selectedJob

    fun clearError() {
        _error.value = null
    }

    fun retrieve() {
        // The storage read and the network request are launched separately, and both emit into
        // allJobs.
        loadFromStorage()
        startLoading()
        scope.launch {
            JobNetwork.shared().retrieve(RetrieveJobRequest("")) { response ->
                stopLoading()
                // Any non-null payload clears the error, including an empty list.
                if (response?.payload == null) {
                    _error.value = "Failed to load jobs"
                } else {
                    _error.value = null
                }
                response?.payload?.let { jobs ->
                    scope.launch {
                        JobDatabaseTable().insert(jobs)
                        // Emits only the server payload, replacing whatever list the storage read
                        // emitted.
                        repository.emitAllJobs(ArrayList(jobs))
                    }
                } ?: SeldaroLogger.e("JobViewModel", "retrieve: null response or empty payload")
            }
        }
    }

    fun selectJob(job: Job) {
        repository.setSelectedJob(job)
    }

    fun createJob(request: CreateJobRequest, onResult: (Job?) -> Unit) {
        scope.launch {
            JobNetwork.shared().create(request) { response ->
                response?.payload?.let { job ->
                    scope.launch {
                        JobDatabaseTable().insert(job)
                        upsertAndEmit(job)
                    }
                } ?: SeldaroLogger.e("JobViewModel", "createJob: null response or payload")
                // Runs as soon as the store-and-emit coroutine is launched, so it may fire before
                // allJobs changes; it gets null on failure.
                onResult(response?.payload)
            }
        }
    }

    fun updateJob(request: UpdateJobRequest, onResult: (Job?) -> Unit = {}) {
        scope.launch {
            JobNetwork.shared().update(request) { response ->
                response?.payload?.let { updated ->
                    scope.launch {
                        JobDatabaseTable().insert(updated)
                        upsertAndEmit(updated)
                    }
                    // Set directly in the callback, before the launched coroutine updates the
                    // list.
                    repository.setSelectedJob(updated)
                } ?: SeldaroLogger.e("JobViewModel", "updateJob: null response or payload")
                onResult(response?.payload)
            }
        }
    }

    fun delete(id: String, onResult: (Boolean) -> Unit = {}) {
        scope.launch {
            JobNetwork.shared().delete(DeleteJobRequest(id)) { response ->
                if (response != null) {
                    // Any non-null response counts as success, whatever its content.
                    JobHandler.shared().removeJob(id)
                } else {
                    SeldaroLogger.e("JobViewModel", "delete: null response")
                    _error.value = "Failed to delete job"
                }
                onResult(response != null)
            }
        }
    }

    private fun loadFromStorage() {
        scope.launch {
            // Reads the current user id from AuthHandler when the load starts.
            JobDatabaseTable().retrieve(AuthHandler.shared().userId) { jobs ->
                scope.launch {
                    repository.emitAllJobs(ArrayList(jobs))
                }
            }
        }
    }

    // Replaces the job with the same id, or puts it first when it is not in the list yet.
    private suspend fun upsertAndEmit(job: Job) {
        val current = repository.allJobs.value
        // Example: with [A, B], an updated B gives [A, B'] and keeps its position, while a new C
        // gives [C, A, B].
        val updated = if (current.any { it.id == job.id }) {
            ArrayList(current.map { if (it.id == job.id) job else it })
        } else {
            ArrayList(listOf(job) + current)
        }
        repository.emitAllJobs(updated)
    }
}
