/*
 * Turns session token and cost totals into per-model cost entries and renders them as a "Cost by
 * Model" section. buildModelCostEntries produces at most one entry, attributing the whole session
 * to a single model id looked up in ModelRegistry. ModelCostBreakdownSection sorts the entries by
 * cost and shows an Export CSV action that hands a CSV string to the caller. It then shows either
 * stacked cards or a five-column table, depending on the available width. ModelEntryCard is the
 * per-entry card used in the narrow layout.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.mcp.McpMetricsSnapshot
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.ModelCostEntry
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Build a list of per-model cost entries from current session metrics.
 *
 * All tokens and cost are attributed to the session's model; if that model is
 * not in the [ModelRegistry], the raw model id is used for its details.
 */
fun buildModelCostEntries(
    snapshot: McpMetricsSnapshot,
    modelId: String,
    totalCost: Double,
    inputTokens: Long,
    outputTokens: Long,
): List<ModelCostEntry> {
    // Both counts at zero means nothing was used, so no entry is built at all. If only one count
    // is nonzero, for example 0 input and 120 output, a single entry is still returned with that
    // split.
    if (inputTokens == 0L && outputTokens == 0L) return emptyList()

    snapshot.toolMetrics.size

    return listOf(
        run {
            // An unknown model id keeps the raw modelId as its id and name, with an "unknown"
            // provider.
            val info = ModelRegistry.get(modelId)
            // totalCost is passed through as the entry's cost unchanged; no per-token pricing is
            // worked out here.
            ModelCostEntry(
                modelId = info?.id ?: modelId,
                displayName = info?.displayName ?: modelId,
                provider = info?.provider ?: "unknown",
                inputTokens = inputTokens,
                outputTokens = outputTokens,
                estimatedCostUsd = totalCost,
            )
        }
    )
}

@Composable
fun ModelCostBreakdownSection(
    entries: List<ModelCostEntry>,
    onExportCsv: (String) -> Unit,
) {
    // Costliest model comes first, and because the sort is stable, equal costs keep their input
    // order. The table, the cards and the CSV all use this same order.
    val sorted = entries.sortedByDescending { it.estimatedCostUsd }

    SectionLabel("Cost by Model") {
        // The CSV is built only when the button is pressed, from the sorted list of the current
        // composition, and passed to onExportCsv as a string; saving or sharing it is left to the
        // caller.
        SecondaryButton(
            text = "Export CSV",
            onClick = {
                val csv = buildCsvString(sorted)
                onExportCsv(csv)
            },
            icon = Icons.Filled.FileDownload,
            size = AiButtonSize.Compact,
        )
    }

    // With no entries, the label and export button still show, followed by an empty card, and
    // export then receives the CSV of an empty list. Returning here skips the layout below.
    if (sorted.isEmpty()) {
        PanelCard(Modifier.fillMaxWidth()) {}
        return
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // When the width is below the breakpoint, each model gets its own card because five
        // columns would be cramped; at or above it, the table is shown.
        val isNarrow = maxWidth < NarrowLayoutBreakpoint
        if (isNarrow) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                sorted.forEach { entry ->
                    ModelEntryCard(entry)
                }
            }
        } else {
            // Zero content padding lets the header background reach the card edges, so the header
            // and each row add their own horizontal padding instead.
            PanelCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
                // Header
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(AiTheme.colors.panelAlt)
                        .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weights sum to 11, so Model gets 3/11 and each other column 2/11 of the
                    // space left after spacing. These must match the data row weights below, or
                    // the headers and values will not line up.
                    TableHeaderCell("Model", Modifier.weight(3f))
                    TableHeaderCell("Provider", Modifier.weight(2f))
                    TableHeaderCell("Input", Modifier.weight(2f), alignEnd = true)
                    TableHeaderCell("Output", Modifier.weight(2f), alignEnd = true)
                    TableHeaderCell("Cost", Modifier.weight(2f), alignEnd = true)
                }
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                sorted.forEachIndexed { index, entry ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            entry.displayName,
                            Modifier.weight(3f),
                            color = AiTheme.colors.textPrimary,
                            style = AiTheme.type.bodyStrong,
                        )
                        Text(
                            entry.provider,
                            Modifier.weight(2f),
                            color = AiTheme.colors.textSecondary,
                            style = AiTheme.type.body,
                        )
                        Text(
                            formatTokenCount(entry.inputTokens),
                            Modifier.weight(2f),
                            color = AiTheme.colors.textPrimary,
                            style = AiTheme.type.codeSmall,
                            textAlign = TextAlign.End,
                        )
                        Text(
                            formatTokenCount(entry.outputTokens),
                            Modifier.weight(2f),
                            color = AiTheme.colors.textPrimary,
                            style = AiTheme.type.codeSmall,
                            textAlign = TextAlign.End,
                        )
                        // The cost color is chosen from the value by the same call the narrow card
                        // uses, so both layouts color a given cost alike.
                        Text(
                            formatCost(entry.estimatedCostUsd),
                            Modifier.weight(2f),
                            color = costColor(entry.estimatedCostUsd),
                            style = AiTheme.type.numeric,
                            textAlign = TextAlign.End,
                        )
                    }
                    // Dividers go only between rows, so three entries give two dividers and none
                    // follows the last row.
                    if (index < sorted.lastIndex) {
                        HorizontalDivider(color = AiTheme.colors.borderSubtle)
                    }
                }
            }
        }
    }
}

/**
 * Shows one entry as a titled card with a provider caption and monospaced key-value rows for input
 * tokens, output tokens and cost.
 */
@Composable
fun ModelEntryCard(entry: ModelCostEntry) {
    PanelCard(
        Modifier.fillMaxWidth(),
        title = entry.displayName,
    ) {
        Text(
            entry.provider,
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.caption,
        )
        Spacer(Modifier.height(AiSpacing.sm))
        KeyValueRow("Input tokens", formatTokenCount(entry.inputTokens), mono = true)
        KeyValueRow("Output tokens", formatTokenCount(entry.outputTokens), mono = true)
        KeyValueRow(
            "Cost",
            formatCost(entry.estimatedCostUsd),
            mono = true,
            valueColor = costColor(entry.estimatedCostUsd),
        )
    }
}
