/*
 * Reads execution lists, a loading flag and an error message through to a shared repository, and
 * refreshes those lists from the network by job or by node. Each list call sets loading, clears
 * the error and calls the network singleton. On reply it clears loading, then either stores the
 * payload and reports true, or stores an error message and reports false.
 */
package com.seldaro.compute.feature.execution.viewModel

import com.seldaro.compute.feature.execution.model.ComputeExecution
import com.seldaro.compute.feature.execution.model.ListExecutionsByJobRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsByNodeRequest
import com.seldaro.compute.feature.execution.network.ComputeExecutionNetwork
import com.seldaro.compute.feature.execution.repository.ComputeExecutionRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class ComputeExecutionViewModel : AppViewModel() {

    companion object {
        private const val TAG = "ComputeExecutionViewModel"
    }

    /**
     * Resolved from Koin when the view model is created; every flow below reads from this
     * instance.
     */
    val repository: ComputeExecutionRepository = KoinPlatform.getKoin().get()

    val executionsForJob: StateFlow<List<ComputeExecution>>
        get() = repository.executionsForJob

    val executionsForNode: StateFlow<List<ComputeExecution>>
        get() = repository.executionsForNode

    val executionIsLoading: StateFlow<Boolean>
        get() = repository.isLoading

    val error: StateFlow<String?>
        get() = repository.error

    fun listByJob(request: ListExecutionsByJobRequest, callBack: (Boolean) -> Unit) {
        // Two loading signals are kept in step: the base class's startLoading/stopLoading and the
        // repository's isLoading flow.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            // Clearing first keeps an earlier failure's message from showing beside fresh results.
            repository.emitError(null)

            ComputeExecutionNetwork.shared().listByJob(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                val payload = response?.payload
                if (payload != null) {
                    scope.launch {
                        repository.emitExecutionsForJob(payload)
                        // Runs after the emit in the same coroutine, so a caller reading
                        // executionsForJob on true sees the new list.
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "listByJob: null response")
                    // Falls back to fixed text when the response or its message is null.
                    scope.launch { repository.emitError(response?.message ?: "Failed to list executions") }
                    // Called straight away, so the error flow may not yet hold the message when
                    // the callback runs.
                    callBack(false)
                }
            }
        }
    }

    /**
     * Same flow as listByJob, but results go to executionsForNode.
     */
    fun listByNode(request: ListExecutionsByNodeRequest, callBack: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeExecutionNetwork.shared().listByNode(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                val payload = response?.payload
                if (payload != null) {
                    scope.launch {
                        repository.emitExecutionsForNode(payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "listByNode: null response")
                    scope.launch { repository.emitError(response?.message ?: "Failed to list executions") }
                    callBack(false)
                }
            }
        }
    }
}
