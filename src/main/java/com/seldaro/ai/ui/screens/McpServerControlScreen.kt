/*
 * Shows the MCP server's live call metrics and recent calls, and lets the user stop or restart the
 * server or reset its metrics. The screen collects three flows: the metrics snapshot, the recent
 * calls and the server health. It gets the server control and the credential storage through Koin.
 * Stop and restart buttons only raise a confirm flag. The dialog's confirm clears the flag and
 * launches RestartMcpServer or StopMcpServer in the screen's coroutine scope, and these wrap the
 * control calls and log failures.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** MCP server control: live call metrics, stop/restart, client connect buttons and the recent calls. */
@Composable
fun McpServerControlScreen(metrics: McpMetrics, modifier: Modifier = Modifier) {
    val serverControl = koinInject<ServerControl>()
    val credentialStorage = koinInject<CredentialStorage>()
    val snapshot by metrics.metricsFlow.collectAsState()
    val recent by metrics.recentCallsFlow.collectAsState()
    // The token is read once and remembered, so a token changed in storage is not picked up until
    // the screen leaves composition and comes back.
    val bearerToken = remember { credentialStorage.mcpBearerToken }
    val health by koinInject<ServerHealthRegistry>().snapshot.collectAsState()
    val scope = rememberCoroutineScope()
    var confirmRestart by remember { mutableStateOf(false) }
    var confirmStop by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PageHeader(title = "MCP Server", subtitle = "Control the MCP server and watch its tool calls")
        // A server that failed to bind its port reports the address as already in use.
        if (health.mcpServer == ServerState.Failed && health.mcpErrorMessage?.contains("in use", ignoreCase = true) == true) {
            // The warning appears only for a failed server whose error mentions in use, in any
            // letter case; other failures show no card.
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer), content = { McpServerControlScreenLambdas.portInUseWarning() })
        }
        PanelCard(modifier = Modifier.fillMaxWidth(), title = "Status") {
            Text("Calls: ${snapshot.totalCalls}  ·  OK: ${snapshot.totalSuccesses}  ·  Failed: ${snapshot.totalFailures}", color = AiTheme.colors.textPrimary)
            // The rate is scaled by 100 and truncated, so 0.987 shows as 98%; the uptime is the
            // millisecond count divided by 1000.
            Text("Success rate: ${(snapshot.successRate * 100).toInt()}%  ·  Avg latency: ${snapshot.avgLatencyMs} ms  ·  Uptime: ${snapshot.uptimeMs / 1000} s", color = AiTheme.colors.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // Restart is offered only when the control supports it, while Stop always shows;
                // both buttons just open a confirm dialog.
                if (serverControl.supportsRestart) {
                    Button(onClick = { confirmRestart = true }, content = McpServerControlScreenLambdas.restartServerButtonContent)
                }
                OutlinedButton(onClick = { confirmStop = true }, content = McpServerControlScreenLambdas.stopServerButtonContent)
                // Resetting metrics takes effect at once, with no confirmation.
                SecondaryButton(text = "Reset metrics", onClick = { metrics.reset() })
            }
        }
        McpConnectButtonsRow(bearerToken = bearerToken)
        PanelCard(modifier = Modifier.fillMaxWidth(), title = "Recent calls") {
            // With no calls the placeholder shows, and the loop below draws nothing.
            if (recent.isEmpty()) {
                Text("No tool calls yet.", color = AiTheme.colors.textSecondary)
            }
            // Each call reads as a tick or an exclamation mark, then the tool name and duration,
            // plus the error after a dash when there is one, as in ! search  120 ms  — timeout.
            // Failures use the danger colour.
            recent.forEach { call ->
                Text(
                    "${if (call.success) "✓" else "!"} ${call.toolName}  ${call.durationMs} ms" + (call.error?.let { "  — $it" } ?: ""),
                    color = if (call.success) AiTheme.colors.textPrimary else AiTheme.colors.danger.fg,
                )
            }
        }
        Card(Modifier.fillMaxWidth(), content = McpServerControlScreenLambdas.serverInfoContent)
    }

    // The flag is cleared before launching, so the dialog closes at once. The launched job belongs
    // to the screen's scope and is cancelled if the screen leaves composition.
    if (confirmRestart) {
        AlertDialog(
            onDismissRequest = { confirmRestart = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRestart = false
                    scope.launch(block = RestartMcpServer(serverControl))
                }, content = McpServerControlScreenLambdas.confirmRestartLabel)
            },
            dismissButton = { TextButton(onClick = { confirmRestart = false }, content = McpServerControlScreenLambdas.cancelRestartLabel) },
            icon = McpServerControlScreenLambdas.restartDialogIcon,
            title = McpServerControlScreenLambdas.restartDialogTitle,
            text = McpServerControlScreenLambdas.restartDialogText,
        )
    }
    // Mirrors the restart dialog, launching StopMcpServer instead.
    if (confirmStop) {
        AlertDialog(
            onDismissRequest = { confirmStop = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmStop = false
                    scope.launch(block = StopMcpServer(serverControl))
                }, content = McpServerControlScreenLambdas.confirmStopLabel)
            },
            dismissButton = { TextButton(onClick = { confirmStop = false }, content = McpServerControlScreenLambdas.cancelStopLabel) },
            icon = McpServerControlScreenLambdas.stopDialogIcon,
            title = McpServerControlScreenLambdas.stopDialogTitle,
            text = McpServerControlScreenLambdas.stopDialogText,
        )
    }
}

/**
 * Implements the suspend block type that launch takes, so an instance can be passed as block
 * without a lambda.
 */
private class RestartMcpServer(
    private val serverControl: ServerControl,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The request is logged before the restart is tried, so a request line appears even when
        // restartAll fails.
        Logger.i("McpControl", "User requested MCP server restart")
        // Failures are logged and not rethrown, so a failed restart never propagates to the
        // calling coroutine.
        runCatching { serverControl.restartAll() }
            .onFailure { Logger.e("McpControl", "Restart failed", it) }
    }
}

/**
 * Same shape as RestartMcpServer, calling stopAll.
 */
private class StopMcpServer(
    private val serverControl: ServerControl,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Logged before stopping, in the same way as a restart request.
        Logger.i("McpControl", "User requested MCP server stop")
        // Any exception from stopAll is logged rather than rethrown, so the caller keeps running.
        runCatching { serverControl.stopAll() }
            .onFailure { Logger.e("McpControl", "Stop failed", it) }
    }
}
