/*
 * Connect outcome: Success carries config path, restart hint and diff, Failure carries a reason,
 * or the platform is unsupported.
 */
package com.seldaro.ai.mcp

sealed class ConnectResult {
    data class Success(
        val configPath: String,
        val restartHint: String,
        val diff: String
    ) : ConnectResult()
    data class Failure(val reason: String) : ConnectResult()
    data object UnsupportedOnPlatform : ConnectResult()
}
