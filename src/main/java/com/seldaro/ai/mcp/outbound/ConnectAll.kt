/*
 * Connects every enabled manifest concurrently, with each attempt bounded by the shared gate, and
 * gathers each one's rejection list.
 */
package com.seldaro.ai.mcp.outbound

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * The output order matches enabled, because each result keeps its list index, and a failure in any
 * connection makes awaitAll throw.
 */
internal suspend fun connectAll(
    scope: CoroutineScope,
    enabled: List<McpServerManifest>,
    gate: Semaphore,
    manager: McpConnectionManager,
): List<List<McpManifestRejection>> =
    enabled
        .mapIndexed { index, manifest ->
            scope.async { connectWithStagger(gate, manager, index, manifest) }
        }.awaitAll()
