package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** MCP server control: live call metrics, stop/restart, client connect buttons and the recent calls. */
@Composable
fun McpServerControlScreen(metrics: McpMetrics, modifier: Modifier = Modifier) {
    val serverControl = koinInject<ServerControl>()
    val credentialStorage = koinInject<CredentialStorage>()
    val snapshot by metrics.metricsFlow.collectAsState()
    val recent by metrics.recentCallsFlow.collectAsState()
    val bearerToken = remember { credentialStorage.mcpBearerToken }
    val scope = rememberCoroutineScope()

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PageHeader(title = "MCP Server", subtitle = "Control the MCP server and watch its tool calls")
        PanelCard(modifier = Modifier.fillMaxWidth(), title = "Status") {
            Text("Calls: ${snapshot.totalCalls}  ·  OK: ${snapshot.totalSuccesses}  ·  Failed: ${snapshot.totalFailures}", color = AiTheme.colors.textPrimary)
            Text("Success rate: ${(snapshot.successRate * 100).toInt()}%  ·  Avg latency: ${snapshot.avgLatencyMs} ms  ·  Uptime: ${snapshot.uptimeMs / 1000} s", color = AiTheme.colors.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                if (serverControl.supportsRestart) {
                    PrimaryButton(text = "Restart", onClick = {
                        scope.launch {
                            Logger.i("McpControl", "User requested MCP server restart")
                            runCatching { serverControl.restartAll() }.onFailure { Logger.e("McpControl", "Restart failed", it) }
                        }
                    })
                }
                SecondaryButton(text = "Stop", onClick = {
                    scope.launch {
                        Logger.i("McpControl", "User requested MCP server stop")
                        runCatching { serverControl.stopAll() }.onFailure { Logger.e("McpControl", "Stop failed", it) }
                    }
                })
                SecondaryButton(text = "Reset metrics", onClick = { metrics.reset() })
            }
        }
        McpConnectButtonsRow(bearerToken = bearerToken)
        PanelCard(modifier = Modifier.fillMaxWidth(), title = "Recent calls") {
            if (recent.isEmpty()) {
                Text("No tool calls yet.", color = AiTheme.colors.textSecondary)
            }
            recent.forEach { call ->
                Text(
                    "${if (call.success) "✓" else "!"} ${call.toolName}  ${call.durationMs} ms" + (call.error?.let { "  — $it" } ?: ""),
                    color = if (call.success) AiTheme.colors.textPrimary else AiTheme.colors.danger.fg,
                )
            }
        }
    }
}
