package com.seldaro.ai.ai

/**
 * Embedding provider interface.
 */
interface EmbeddingProvider {
    /** Stable provider id. */
    val id: String

    /** Embedding model id. */
    val model: String

    /** Embedding vector width. */
    val dims: Int

    /** Embed a batch of strings. */
    suspend fun embed(texts: List<String>): List<FloatArray>

    /** True when the provider can currently be used. */
    suspend fun isAvailable(): Boolean
}
