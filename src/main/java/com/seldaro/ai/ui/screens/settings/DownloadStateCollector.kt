/*
 * Connects a model's download flow to Compose state: each emitted state goes into the shared map
 * under the entry id, and a Ready state calls the same refresh that the other reload paths call.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.seldaro.ai.engine.LocalModelInfo
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelDownloadState
import com.seldaro.ai.engine.ModelEntry
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores each download state under the entry's id and reloads the model
 * lists once the download is ready.
 */
internal class DownloadStateCollector(
    private val downloadStates: SnapshotStateMap<String, ModelDownloadState>,
    private val entry: ModelEntry,
    private val manager: LocalModelManager,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val remote: MutableState<List<ModelEntry>>,
    private val installed: MutableState<List<LocalModelInfo>>,
) : FlowCollector<ModelDownloadState> {
    override suspend fun emit(value: ModelDownloadState) {
        // Overwrites the previous value, so the map keeps only the latest state per id.
        downloadStates[entry.id] = value
        // Other states only update the map, and refresh runs once for each Ready emitted.
        if (value is ModelDownloadState.Ready) {
            refresh(manager, loading, loadError, remote, installed)
        }
    }
}
