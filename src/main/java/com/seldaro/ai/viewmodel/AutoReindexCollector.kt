/*
 * Queues each batch of changed paths on the view model and restarts the delayed flush job, doing
 * nothing while auto-reindex is disabled.
 */
package com.seldaro.ai.viewmodel

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class AutoReindexCollector(
        private val viewModel: AppViewModel
) : FlowCollector<Set<String>> {
    override suspend fun emit(changes: Set<String>) {
        if (!viewModel._autoReindexEnabled.value) return
        // The mutex keeps the add and the pending count together, so the count matches the queued
        // paths.
        viewModel.pendingMutex.withLock {
            viewModel.pendingPaths.addAll(changes)
            viewModel._autoReindexPending.value = viewModel.pendingPaths.size
        }
        // Each batch cancels any earlier flush job and launches a new one.
        viewModel.autoReindexJob?.cancel()
        viewModel.autoReindexJob = viewModel.viewModelScope.launch {
            viewModel.debounceAndFlush()
        }
    }
}
