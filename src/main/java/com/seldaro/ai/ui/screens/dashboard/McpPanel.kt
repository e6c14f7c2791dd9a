/*
 * Renders a dashboard card with MCP tool-call metrics and two navigation shortcuts. The caller
 * supplies the total call count, average latency and success rate, and this code only formats them
 * into tooltip-wrapped stats. McpShortcut turns each shortcut into a compact button whose click
 * calls onNavigate with a fixed sidebar destination.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiTooltip
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.theme.AiSpacing

// ── Mcp panel ─────────────────────────────────────────────────────────────────

@Composable
internal fun McpPanel(
    totalCalls: Int,
    avgLatencyMs: Long,
    successRate: Double,
    onNavigate: (SidebarItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes to the card itself, not to the inner column.
    PanelCard(modifier, title = "MCP Server") {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
            AiTooltip("Tool calls recorded since launch (rolling window of the last 200 calls)") {
                MetricStat("Total tool calls", totalCalls.toString())
            }
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                // Equal weights split the row in half, so both stats get the same width whatever
                // their text length.
                Box(Modifier.weight(1f)) {
                    AiTooltip("Share of recent tool calls that completed without error") {
                        // successRate is read as a fraction, and toInt truncates rather than
                        // rounds, so 0.987 shows as 98%. Values outside 0–1 are not clamped.
                        MetricStat("Success", "${(successRate * 100).toInt()}%")
                    }
                }
                Box(Modifier.weight(1f)) {
                    AiTooltip("Average latency across recent tool calls") {
                        // Latency is shown as given, with no unit conversion, so 1500 becomes
                        // "1500ms".
                        MetricStat("Avg latency", "${avgLatencyMs}ms")
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // weight comes from the Row scope, so it is built here and passed in, because
                // McpShortcut has no RowScope of its own.
                McpShortcut(
                    "Tools", Icons.Default.Build,
                    Modifier.weight(1f),
                ) { onNavigate(SidebarItem.MCP_TOOLS) }
                McpShortcut(
                    "Logs", Icons.Default.Terminal,
                    Modifier.weight(1f),
                ) { onNavigate(SidebarItem.LOGS) }
            }
        }
    }
}

/**
 * Draws a compact secondary button with an icon, which fills whatever width its modifier allows.
 */
@Composable
fun McpShortcut(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so the button stretches across its
    // weighted slot in the row.
    SecondaryButton(
        text = label,
        onClick = onClick,
        icon = icon,
        size = AiButtonSize.Compact,
        modifier = modifier.fillMaxWidth(),
    )
}
