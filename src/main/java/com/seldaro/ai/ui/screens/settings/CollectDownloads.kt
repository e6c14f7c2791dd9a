/*
 * Starts the manager's download flow for one model entry and passes every emitted state to a
 * DownloadStateCollector, which shares the state map and list states with the screen.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.seldaro.ai.engine.LocalModelInfo
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelDownloadState
import com.seldaro.ai.engine.ModelEntry

/**
 * Suspends until the flow completes, because collect returns only then; an exception from the flow
 * reaches the caller.
 */
internal suspend fun collectDownloads(
    manager: LocalModelManager,
    entry: ModelEntry,
    downloadStates: SnapshotStateMap<String, ModelDownloadState>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    remote: MutableState<List<ModelEntry>>,
    installed: MutableState<List<LocalModelInfo>>,
) = manager.download(entry.id).collect(
    DownloadStateCollector(
        downloadStates,
        entry,
        manager,
        loading,
        loadError,
        remote,
        installed,
    ),
)
