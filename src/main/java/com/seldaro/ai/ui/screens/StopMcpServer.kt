package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerControl
import kotlinx.coroutines.CoroutineScope

private class StopMcpServer(
    private val serverControl: ServerControl,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Logger.i("McpControl", "User requested MCP server stop")
        // Any exception from stopAll is logged rather than rethrown, so the caller keeps running.
        runCatching { serverControl.stopAll() }
            .onFailure { Logger.e("McpControl", "Stop failed", it) }
    }
}
