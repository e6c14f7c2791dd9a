package com.seldaro.ai.platform

/**
 * Host-provided lifecycle hooks for stopping and restarting servers.
 */
interface ServerControl {
    /**
     * Reports whether restartAll is available; stopAll has no such flag.
     */
    val supportsRestart: Boolean
    suspend fun stopAll()
    suspend fun restartAll()
}
