/*
 * Holds the latest execution lists for a job and for a node, plus loading and error state, as
 * state flows that start as empty lists, false and null. Writers call the internal suspend emit
 * methods, and readers collect the read-only views.
 */
package com.seldaro.compute.feature.execution.repository

import com.seldaro.compute.feature.execution.model.ComputeExecution

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeExecutionRepository {
    private val _executionsForJob = MutableStateFlow<List<ComputeExecution>>(emptyList())
    val executionsForJob: StateFlow<List<ComputeExecution>> get() = _executionsForJob
    /**
     * A MutableStateFlow emit does not wait for collectors. An emitted list equal to the current
     * one is not delivered again.
     */
    internal suspend fun emitExecutionsForJob(value: List<ComputeExecution>) {
        _executionsForJob.emit(value)
    }

    private val _executionsForNode = MutableStateFlow<List<ComputeExecution>>(emptyList())
    val executionsForNode: StateFlow<List<ComputeExecution>> get() = _executionsForNode
    internal suspend fun emitExecutionsForNode(value: List<ComputeExecution>) {
        _executionsForNode.emit(value)
    }

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoading
    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoading.emit(value)
    }

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> get() = _error
    internal suspend fun emitError(value: String?) {
        _error.emit(value)
    }

    /**
     * Sets values directly and without suspending, so it can be called outside a coroutine. It
     * returns every flow to its start value.
     */
    fun clear() {
        _executionsForJob.value = emptyList()
        _executionsForNode.value = emptyList()
        _isLoading.value = false
        _error.value = null
    }
}
