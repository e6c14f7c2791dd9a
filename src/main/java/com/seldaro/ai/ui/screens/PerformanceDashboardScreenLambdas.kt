/*
 * Defines Compose content lambdas as top-level values, so every caller shares the same instance:
 * an empty placeholder, a three-entry latency legend and an empty-metrics notice. The two
 * ColumnScope lambdas can only be invoked inside a column scope. None of them hold state; they
 * read only AiTheme, successGreen, latencyAmber and LatencyLegendItem.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.theme.AiTheme

/**
 * Ready-made content lambdas used by [PerformanceDashboardScreen].
 */
internal val emptyPlaceholderContent: @Composable () -> Unit = {}

internal val latencyGuideContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Latency Color Guide", style = AiTheme.type.caption, fontWeight = FontWeight.SemiBold)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With weight 1f on each of the three items, each one gets a third of the row width
            // left after the two 12.dp gaps.
            LatencyLegendItem(successGreen, "Fast", "Fast (<100 ms target)", Modifier.weight(1f))
            LatencyLegendItem(latencyAmber, "Moderate", "Moderate (100-500 ms)", Modifier.weight(1f))
            // Uses the theme's danger foreground, while the two entries above use fixed package
            // colors.
            LatencyLegendItem(AiTheme.colors.danger.fg, "Slow", "Slow (>500 ms — investigate)", Modifier.weight(1f))
        }
    }
}

/**
 * Padding comes before fillMaxWidth, so the 32.dp inset is kept on every side and the centered
 * content fills the width inside it.
 */
internal val emptyMetricsContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier
            .padding(32.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = Icons.Default.Analytics,
            contentDescription = "No metrics yet",
            modifier = Modifier.size(48.dp),
            tint = AiTheme.colors.textSecondary,
        )
        Text("No tool calls recorded yet", style = AiTheme.type.bodyStrong)
        Text(
            "Performance metrics will appear here once MCP tools are invoked.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}
