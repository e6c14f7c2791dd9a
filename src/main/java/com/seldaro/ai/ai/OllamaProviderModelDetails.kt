package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.jsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * `/api/show` response for one model → its [OllamaProvider.ModelDetails].
 * A non-200 status or malformed JSON degrades to [emptyDetails].
 */
internal suspend fun OllamaProvider.parseModelDetails(
    response: HttpResponse,
    modelName: String,
    emptyDetails: OllamaProvider.ModelDetails
): OllamaProvider.ModelDetails {
    // On a non-200 status the body is never read; only the status code is logged, at debug level.
    if (response.status.value != 200) {
        Logger.d("OllamaProvider", "/api/show $modelName -> ${response.status.value}")
        return emptyDetails
    }
    val body = response.bodyAsText()
    val jsonObject = try {
        json.parseToJsonElement(body).jsonObject
    } catch (e: Exception) {
        // The exception goes to the log, while the caller still gets the empty details.
        Logger.w("OllamaProvider", "/api/show $modelName: malformed JSON", e)
        return emptyDetails
    }
    return OllamaProvider.ModelDetails(
        extractContextLength(jsonObject),
        extractCapability(jsonObject, "tools"),
        extractCapability(jsonObject, "vision")
    )
}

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
