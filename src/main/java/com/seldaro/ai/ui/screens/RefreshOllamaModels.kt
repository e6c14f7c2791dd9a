/*
 * Refreshes Ollama models by delegating to ollamaSectionRefresh, forwarding the provider plus the
 * loading, error and model-list states as given.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.OllamaProvider

@Suppress("unused")
private suspend fun refreshOllamaModels(
    provider: OllamaProvider,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    models: MutableState<List<AIModel>>,
) {
    ollamaSectionRefresh(provider, loading, error, models)
}
