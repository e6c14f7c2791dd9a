package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerControl
import kotlinx.coroutines.CoroutineScope

private class RestartMcpServer(
    private val serverControl: ServerControl,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Logger.i("McpControl", "User requested MCP server restart")
        // Failures are logged and not rethrown, so a failed restart never propagates to the
        // calling coroutine.
        runCatching { serverControl.restartAll() }
            .onFailure { Logger.e("McpControl", "Restart failed", it) }
    }
}
