/*
 * Decodes embedding vectors and model name from JSON; usage falls back to null when its key is
 * absent.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.Serializable

@Serializable
data class EngineEmbeddingsResponse(
    val embeddings: List<List<Double>>,
    val model: String,
    val usage: EngineEmbeddingsUsage? = null,
)
