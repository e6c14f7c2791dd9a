/*
 * Reports a llama.cpp toolchain that can never be provisioned, answering every query with null or
 * empty values.
 */
package com.seldaro.ai.runtime

import com.seldaro.ai.training.ProvisionProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf

/** A toolchain that is never available; [ensure] always fails with [reason]. */
class UnavailableLlamaToolchain(
    private val reason: String,
) : LlamaToolchain {
    /**
     * Fixed at Absent; ensure never updates it, even after reporting failure.
     */
    override val status: StateFlow<LlamaToolchainStatus> =
        MutableStateFlow<LlamaToolchainStatus>(LlamaToolchainStatus.Absent).asStateFlow()

    /**
     * Emits one Failed item carrying reason, then completes.
     */
    override fun ensure(): Flow<ProvisionProgress> =
        flowOf(ProvisionProgress.Failed("inference_runtime_missing", reason, false))

    override fun paths(): LlamaPaths? = null

    override fun architectures(): Set<String>? = null

    /**
     * Tools launched with this environment get no added library-path variables.
     */
    override fun libraryEnv(): Map<String, String> = emptyMap()
}
