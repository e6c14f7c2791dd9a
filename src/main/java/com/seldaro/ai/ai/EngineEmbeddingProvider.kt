package com.seldaro.ai.ai

import com.seldaro.ai.engine.EngineClient

/**
 * Embedding provider that delegates to the engine.
 *
 * It is available whenever the engine reports any loaded model; the first
 * loaded model is used for embedding requests.
 */
class EngineEmbeddingProvider(
    private val engineClient: EngineClient,
) : EmbeddingProvider {

    override val id: String = "engine"

    /**
     * Fixed, whichever model the engine has loaded.
     */
    override val dims: Int = ENGINE_DEFAULT_DIMS

    override val model: String get() = "engine/${activeModelId ?: "unloaded"}"

    private var activeModelId: String? = null

    override suspend fun isAvailable(): Boolean {
        return try {
            val health = engineClient.getHealth()
            activeModelId = health.loadedModels.firstOrNull()
            activeModelId != null
        } catch (_: Exception) {
            activeModelId = null
            false
        }
    }

    override suspend fun embed(texts: List<String>): List<FloatArray> {
        // Empty input returns before the model check, so it needs no resolved model.
        if (texts.isEmpty()) return emptyList()
        // Set only by isAvailable(); a failed health check clears it, so embedding throws until a
        // later check succeeds.
        val modelId = activeModelId
            ?: error("Engine embedding model not resolved — isAvailable() must succeed first")
        return engineClient.embed(texts, modelId)
    }

    private companion object {
        const val ENGINE_DEFAULT_DIMS = 384
    }
}
