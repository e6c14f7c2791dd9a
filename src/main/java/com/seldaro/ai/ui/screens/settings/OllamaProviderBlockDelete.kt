/*
 * Deletes a model by name, removing it from the list only on success.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.OllamaProvider

private suspend fun OllamaProviderBlockDelete(provider: OllamaProvider, m: AIModel, runningModels: MutableState<List<AIModel>>) {
    // Exceptions count as failure, leaving the list unchanged.
    val ok = try { provider.deleteModel(m.name) } catch (_: Exception) { false }
    if (ok) runningModels.value = runningModels.value.filter { it.id != m.id }
}
