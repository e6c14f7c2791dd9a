package com.seldaro.ai.cli

import kotlinx.coroutines.flow.Flow

/**
 * When this flag is set, mcp.serve does not claim stdout, even alongside --stdio.
 */
const val EXCLUSIVE_STDOUT_CONFLICT_FLAG = "http"
const val EXCLUSIVE_STDOUT_FLAG = "stdio"
/**
 * Only this command can claim stdout, and only with --stdio set.
 */
val EXCLUSIVE_STDOUT_COMMAND = CommandId("mcp.serve")

/** Whether [invocation] takes stdout for itself: `mcp.serve` with `--stdio` and without `--http`. */
fun claimsExclusiveStdout(invocation: CommandInvocation): Boolean =
    invocation.spec.id == EXCLUSIVE_STDOUT_COMMAND &&
        invocation.flag(EXCLUSIVE_STDOUT_FLAG) &&
        !invocation.flag(EXCLUSIVE_STDOUT_CONFLICT_FLAG)

/**
 * Runs commands and streams back their [CliEnvelope]s, and reports where it runs.
 */
interface CliBackend {
    fun execute(invocation: CommandInvocation): Flow<CliEnvelope>

    /** Whether this backend can run [id]. */
    fun supports(id: CommandId): Boolean

    /** Where this backend runs. */
    val kind: BackendKind

    /**
     * Tear down whatever [execute] started and is still running.
     */
    suspend fun close()
}
