/*
 * Pulls a model by name, streaming progress into UI state, then reports the outcome and clears the
 * pulling flag.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.OllamaProvider

import kotlinx.coroutines.CoroutineScope

private suspend fun OllamaProviderBlockPull(provider: OllamaProvider, name: String, pullProgress: MutableState<String?>, pullResult: MutableState<String>, isPulling: MutableState<Boolean>, scope: CoroutineScope, runningModels: MutableState<List<AIModel>>) {
    // On an exception, progress is cleared and the error message shown; returning early skips the
    // refresh.
    val ok = try { provider.pullModel(name) { pullProgress.value = it } } catch (e: Exception) {
        pullProgress.value = null; pullResult.value = "Error: ${e.message}"; isPulling.value = false
        return
    }
    pullProgress.value = null
    pullResult.value = if (ok) "Pulled \"$name\" successfully." else "Pull failed for \"$name\"."
    isPulling.value = false
    // Only a successful pull triggers refreshRunning.
    if (ok) refreshRunning(provider, scope, runningModels)
}
