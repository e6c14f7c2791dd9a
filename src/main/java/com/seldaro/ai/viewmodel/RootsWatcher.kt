/*
 * Keeps the file watcher's roots in step with the indexed directory list. With auto-reindex off it
 * stops watching and clears the recorded roots once.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.model.IndexedDirectory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class RootsWatcher(
        private val viewModel: AppViewModel,
        private val scope: CoroutineScope
) : FlowCollector<List<IndexedDirectory>> {
    override suspend fun emit(value: List<IndexedDirectory>) {
        if (!viewModel._autoReindexEnabled.value) {
            if (viewModel.currentRoots.isNotEmpty()) {
                runCatching { viewModel.fileWatcher.stop() }
                viewModel.currentRoots = emptySet()
            }
            return
        }
        val newRoots = value.map { it.path }.toSet()
        // Set comparison ignores order and duplicates, so a reordered list does not restart the
        // watcher.
        if (newRoots != viewModel.currentRoots) {
            viewModel.fileWatcher.stop()
            viewModel.fileWatcher.start(newRoots)
            viewModel.currentRoots = newRoots
        }
    }
}
