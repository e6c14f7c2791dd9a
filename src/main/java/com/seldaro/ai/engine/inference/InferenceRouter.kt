package com.seldaro.ai.engine.inference

import com.seldaro.ai.llama.LlamaEngine
import kotlinx.coroutines.flow.StateFlow

/**
 * Inference routing.
 *
 * Decides where a prompt for a given model runs:
 *   - in-process via [LlamaEngine],
 *   - a sidecar engine,
 *   - a remote target,
 * or refuses it.
 */
interface InferenceRouter {
    /** Decide where this prompt runs. */
    suspend fun route(modelId: String): RouteDecision

    /** Returns the in-process engine bound for [modelId]. */
    suspend fun engineFor(modelId: String): LlamaEngine

    /** Free the engine(s) this router previously bound. */
    suspend fun unloadAll()

    /**
     * Free engine memory up to [bytesNeeded]. Returns whether enough was freed.
     */
    suspend fun unloadForBudget(bytesNeeded: Long): Boolean

    /** Publish the loaded model's memory footprint (bytes). */
    val loadedModelBytes: StateFlow<Long>

    /** Publish the loaded model's id, or null when none is loaded. */
    val loadedModelId: StateFlow<String?>
}
