package com.seldaro.ai.llama

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

/**
 * No-op [LlamaEngine] for platforms where embedded llama.cpp isn't
 * compiled.
 *
 * It reports itself as unsupported; a call to [load] surfaces a
 * "not supported on this platform" error and [generate] fails with a
 * "not loaded" error.
 */
internal class NoopLlamaEngine : LlamaEngine {
    /**
     * These flows never change: never loaded, no model id, and a fixed lastError.
     */
    override val isLoaded: StateFlow<Boolean> = MutableStateFlow(false)
    override val loadedModelId: StateFlow<String?> = MutableStateFlow(null)
    override val lastError: StateFlow<String?> = MutableStateFlow(
        "Embedded llama.cpp isn't built for this platform yet.",
    )

    override val isSupported: Boolean = false

    /**
     * Always throws, so isLoaded can never become true.
     */
    override suspend fun load(modelId: String, modelFilePath: String, config: LlamaConfig) {
        throw UnsupportedOperationException(
            "Embedded llama.cpp isn't supported on this platform — pick a different provider.",
        )
    }

    /**
     * The throw sits inside the flow builder, so the error surfaces when the flow is collected,
     * not when generate is called.
     */
    override fun generate(prompt: String, params: GenerationParams): Flow<LlamaToken> = flow {
        throw IllegalStateException("LlamaEngine not loaded (unsupported platform).")
    }

    override suspend fun unload() { /* no-op */ }
}
