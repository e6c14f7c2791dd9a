package com.seldaro.ai.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fetches [OllamaProvider.ModelDetails] for every model in [names] concurrently.
 * Returns a map of model-name → details.
 * Used by [OllamaProvider.listModels].
 */
internal suspend fun CoroutineScope.listModelDetails(
    names: List<String>,
    provider: OllamaProvider,
): Map<String, OllamaProvider.ModelDetails> = names
    .map { name -> async { name to loadModelDetail(name, provider) } }
    .awaitAll()
    .toMap()
