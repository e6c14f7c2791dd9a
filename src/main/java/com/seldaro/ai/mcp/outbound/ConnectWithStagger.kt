package com.seldaro.ai.mcp.outbound

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Holds a gate permit while waiting out the per-server stagger delay and connecting.
internal suspend fun connectWithStagger(
    gate: Semaphore,
    manager: McpConnectionManager,
    index: Int,
    manifest: McpServerManifest,
): List<McpManifestRejection> =
    gate.withPermit {
        // The delay runs before connect, so a connect never starts before its stagger, even with
        // permits free.
        delay(manager.staggerDelayMs(index, manifest.id))
        manager.connect(manifest)
    }
