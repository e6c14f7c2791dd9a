package com.seldaro.ai.runtime

import com.seldaro.ai.training.ProvisionProgress

/**
 * Sealed, so a when over these states needs no else branch.
 */
sealed interface LlamaToolchainStatus {
    /** Not present and not being made. */
    data object Absent : LlamaToolchainStatus

    /** Being prepared. */
    data class Provisioning(
        val progress: ProvisionProgress? = null,
    ) : LlamaToolchainStatus

    /** Present: [tag] and [variant] describe the toolchain. */
    data class Ready(
        val tag: String,
        val variant: String,
        /** The device it runs on, if known. */
        val device: String?,
        /** True when the binaries were verified. */
        val verified: Boolean,
    ) : LlamaToolchainStatus

    /**
     * Provisioning ended with an error; [code] names the kind, [message] describes it.
     */
    data class Failed(
        val code: String,
        val message: String,
    ) : LlamaToolchainStatus
}
