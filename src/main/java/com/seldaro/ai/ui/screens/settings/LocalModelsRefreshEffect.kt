package com.seldaro.ai.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.seldaro.ai.engine.LocalModelInfo
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelEntry

/**
 * Reloads the remote and installed model lists.
 */
internal suspend fun localModelsRefreshEffect(
    manager: LocalModelManager,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    remote: MutableState<List<ModelEntry>>,
    installed: MutableState<List<LocalModelInfo>>,
) = refresh(manager, loading, loadError, remote, installed)
