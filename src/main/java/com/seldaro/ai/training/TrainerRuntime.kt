package com.seldaro.ai.training

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Capability discovery, dependency provisioning and one-shot spec helpers for the trainer.
 */
interface TrainerRuntime {

    /** Current runtime status. */
    val status: StateFlow<RuntimeStatus>

    /** Capability report; [refresh] requests a fresh probe. */
    suspend fun capabilities(refresh: Boolean = false): CapabilityReport

    /** Resolved launch config for [profile], or null if unavailable. */
    fun launchFor(profile: String): TrainerLaunch?

    /** Provisions the runtime for [profile], streaming progress. */
    fun provision(profile: String): Flow<ProvisionProgress>

    /** Runs a short trainer subcommand with [args], optional [stdin] and a timeout. */
    suspend fun runShort(
        args: List<String>,
        stdin: String? = null,
        timeoutMillis: Long,
    ): ShortRunResult

    /** Trainer spec JSON Schema. */
    fun specSchemaJson(): String

    /** Example spec named [name]. */
    fun specExample(name: String): String
}
