package com.seldaro.ai.runtime

import com.seldaro.ai.training.ProvisionProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Provides the llama.cpp toolchain.
 */

interface LlamaToolchain {
    /**
     * Current toolchain state; a StateFlow always holds a value, so readers see it without calling
     * ensure().
     */
    val status: StateFlow<LlamaToolchainStatus>

    /**
     * Brings the toolchain to a ready state, reporting progress.
     */
    fun ensure(): Flow<ProvisionProgress>

    /** Resolved binary + library paths, or null if not available. */
    fun paths(): LlamaPaths?

    /** Supported architectures, or null if not available. */
    fun architectures(): Set<String>?

    /** Library-path variables for a llama.cpp tool's environment. */
    fun libraryEnv(): Map<String, String>
}
