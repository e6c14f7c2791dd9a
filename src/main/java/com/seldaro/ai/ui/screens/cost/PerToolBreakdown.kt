/*
 * Shows each MCP tool's token usage and estimated cost from a metrics snapshot, as a table on wide
 * screens and as stacked cards on narrow ones. PerToolBreakdownSection sorts the tools by total
 * token estimate, largest first. It then either emits one PerToolCard per tool or builds a header
 * row plus one row per tool inside a single panel. Both layouts split a tool's token estimate by
 * the input and output ratios, truncate each part to a whole count and price it per million
 * tokens. The Export CSV button sends the same sorted list and pricing inputs to
 * buildToolCsvString and passes the resulting text to onExportCsv.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.McpMetricsSnapshot
import com.seldaro.ai.mcp.ToolMetricsSummary
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * When hasLatencyDistribution is false, P95 values are replaced by a dash in both layouts and are
 * also left out of the CSV built on export.
 */
@Composable
fun PerToolBreakdownSection(
    snapshot: McpMetricsSnapshot,
    inputRatio: Double,
    outputRatio: Double,
    inputPricePerM: Double,
    outputPricePerM: Double,
    onExportCsv: (String) -> Unit,
    hasLatencyDistribution: Boolean = true,
) {
    // With no tool metrics the label is shown without the export button, and the early return
    // keeps the table and card code from composing against an empty list.
    if (snapshot.toolMetrics.isEmpty()) {
        SectionLabel("Per-Tool Token Usage")
        PanelCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "No MCP tool calls recorded yet — run an agent task to populate data",
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
            )
        }
        return
    }

    // The same sorted list feeds the export and both layouts, so CSV rows come out in on-screen
    // order. sortedByDescending is stable, so tools with equal token estimates keep the map's
    // iteration order.
    val toolsSorted = snapshot.toolMetrics.values.sortedByDescending { it.totalTokenEstimate }

    // The CSV string is built only when the button is clicked, from the toolsSorted and pricing
    // values captured by this composition.
    SectionLabel(
        text = "Per-Tool Token Usage",
        trailing = {
            SecondaryButton(
                text = "Export CSV",
                icon = Icons.Default.FileDownload,
                onClick = {
                    onExportCsv(
                        buildToolCsvString(
                            toolsSorted,
                            inputRatio,
                            outputRatio,
                            inputPricePerM,
                            outputPricePerM,
                            hasLatencyDistribution,
                        ),
                    )
                },
                size = AiButtonSize.Compact,
            )
        },
    )

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // maxWidth is the width constraint this box receives. Below NarrowLayoutBreakpoint the
        // five-column table gives way to one card per tool.
        val narrow = maxWidth < NarrowLayoutBreakpoint

        if (narrow) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                toolsSorted.forEach {
                    PerToolCard(
                        tool = it,
                        inputRatio = inputRatio,
                        outputRatio = outputRatio,
                        inputPricePerM = inputPricePerM,
                        outputPricePerM = outputPricePerM,
                        hasLatencyDistribution = hasLatencyDistribution,
                    )
                }
            }
        } else {
            PanelCard(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(0.dp),
            ) {
                // Header row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AiTheme.colors.panelAlt)
                        .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weights 4:1:2:2:1 share the row's width. Each data cell below must use
                    // the same weight, in the same order, or the columns will not line up with
                    // this header.
                    TableHeaderCell("Tool", Modifier.weight(4f))
                    TableHeaderCell("Calls", Modifier.weight(1f), alignEnd = true)
                    TableHeaderCell("Avg Latency", Modifier.weight(2f), alignEnd = true)
                    TableHeaderCell("Total Cost", Modifier.weight(2f), alignEnd = true)
                    TableHeaderCell("P95", Modifier.weight(1f), alignEnd = true)
                }
                HorizontalDivider(color = AiTheme.colors.borderSubtle)

                toolsSorted.forEachIndexed { index, tool ->
                    val input = (tool.totalTokenEstimate * inputRatio).toLong()
                    val output = (tool.totalTokenEstimate * outputRatio).toLong()
                    val cost =
                        (input / 1_000_000.0) * inputPricePerM + (output / 1_000_000.0) * outputPricePerM
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = tool.toolName,
                            modifier = Modifier.weight(4f),
                            style = AiTheme.type.bodyStrong,
                            color = AiTheme.colors.textPrimary,
                        )
                        Text(
                            text = tool.callCount.toString(),
                            modifier = Modifier.weight(1f),
                            style = AiTheme.type.codeSmall,
                            color = AiTheme.colors.textPrimary,
                            textAlign = androidx.compose.ui.text.style.TextAlign.End,
                        )
                        Text(
                            text = "${tool.avgLatencyMs} ms",
                            modifier = Modifier.weight(2f),
                            style = AiTheme.type.codeSmall,
                            color = AiTheme.colors.textPrimary,
                            textAlign = androidx.compose.ui.text.style.TextAlign.End,
                        )
                        Text(
                            text = formatCost(cost),
                            modifier = Modifier.weight(2f),
                            style = AiTheme.type.numeric,
                            color = costColor(cost),
                            textAlign = androidx.compose.ui.text.style.TextAlign.End,
                        )
                        // Without a latency distribution, the cell shows a dash in the tertiary
                        // color instead of a P95 figure.
                        Text(
                            text = if (hasLatencyDistribution) "${tool.p95LatencyMs} ms" else "—",
                            modifier = Modifier.weight(1f),
                            style = AiTheme.type.codeSmall,
                            color =
                                if (hasLatencyDistribution) {
                                    AiTheme.colors.textPrimary
                                } else {
                                    AiTheme.colors.textTertiary
                                },
                            textAlign = androidx.compose.ui.text.style.TextAlign.End,
                        )
                    }
                    // A divider goes between rows only, so none follows the last tool.
                    if (index < toolsSorted.lastIndex) {
                        HorizontalDivider(color = AiTheme.colors.borderSubtle)
                    }
                }
            }
        }
    }
}

/**
 * Used for the narrow layout. It repeats the table's cost arithmetic and adds the total tokens and
 * average tokens per call, which the table does not show.
 */
@Composable
fun PerToolCard(
    tool: ToolMetricsSummary,
    inputRatio: Double,
    outputRatio: Double,
    inputPricePerM: Double,
    outputPricePerM: Double,
    hasLatencyDistribution: Boolean = true,
) {
    val input = (tool.totalTokenEstimate * inputRatio).toLong()
    val output = (tool.totalTokenEstimate * outputRatio).toLong()
    val cost = (input / 1_000_000.0) * inputPricePerM + (output / 1_000_000.0) * outputPricePerM
    // The zero check avoids dividing by zero when a tool has no calls. Integer division truncates,
    // so 1,000 tokens over 3 calls gives 333.
    val avgTokensPerCall = if (tool.callCount > 0) tool.totalTokenEstimate / tool.callCount else 0L
    PanelCard(modifier = Modifier.fillMaxWidth(), title = tool.toolName) {
        KeyValueRow("Calls", tool.callCount.toString(), mono = true)
        KeyValueRow("Avg latency", "${tool.avgLatencyMs} ms", mono = true)
        // The card shows a longer explanatory text where the table shows only a dash.
        KeyValueRow(
            "P95 latency",
            if (hasLatencyDistribution) "${tool.p95LatencyMs} ms" else "— (not kept for all-time)",
            mono = true,
        )
        KeyValueRow("Total tokens", formatTokenCount(tool.totalTokenEstimate), mono = true)
        KeyValueRow("Avg tokens/call", formatTokenCount(avgTokensPerCall), mono = true)
        // costColor takes the same computed cost as the table, so a tool's cost gets the same
        // color in both layouts.
        KeyValueRow("Total cost", formatCost(cost), mono = true, valueColor = costColor(cost))
    }
}
