/*
 * Runs removal before refresh, so the lists are reloaded after the manager has deleted the model;
 * if remove throws, the later two steps are skipped.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.seldaro.ai.engine.LocalModelInfo
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelDownloadState
import com.seldaro.ai.engine.ModelEntry

/**
 * Removes the installed model, drops its download state and reloads the
 * model lists.
 */
internal suspend fun removeModelAndRefresh(
    manager: LocalModelManager,
    entry: ModelEntry,
    downloadStates: SnapshotStateMap<String, ModelDownloadState>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    remote: MutableState<List<ModelEntry>>,
    installed: MutableState<List<LocalModelInfo>>,
) {
    manager.remove(entry.id)
    // Without this, the map would keep the entry's last state, such as Ready, after removal.
    downloadStates.remove(entry.id)
    refresh(manager, loading, loadError, remote, installed)
}
