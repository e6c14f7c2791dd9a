/*
 * Renders a Compose dashboard of MCP tool metrics. It collects snapshots from the metrics flow and
 * shows four summary cards. Below them it shows either a sortable per-tool table with a latency
 * legend, or an empty-state message. Sort column and direction live in remembered state inside
 * PerformanceDashboardScreen, and every header click goes through one onSort callback. The sorted
 * list is rebuilt only when the tool map or a sort setting changes. Shared formatters turn raw
 * milliseconds and fractions into display text, and latencyColor maps latency to success, warning
 * or danger colors using the same 100 and 500 ms limits the legend describes.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlin.math.round

/**
 * MCP performance dashboard. Token-themed: latency color coding uses
 * the semantic success/warning/danger roles, metric cards use
 * [AiTheme.colors.accent] for neutral totals and success for positive
 * rates, and the table uses the shared panel shapes and spacing.
 */
@Composable
fun PerformanceDashboardScreen(
    mcpMetrics: McpMetrics,
    modifier: Modifier = Modifier,
) {
    // collectAsState with no initial value reads the flow's current value, so metricsFlow must be
    // a StateFlow; each new snapshot recomposes the screen.
    val snapshot by mcpMetrics.metricsFlow.collectAsState()

    // Sort state survives recomposition, and the table first opens sorted by call count with the
    // highest first.
    var sortColumn by remember { mutableStateOf(ToolColumn.TOTAL_CALLS) }
    var sortDescending by remember { mutableStateOf(true) }

    // The whole page scrolls vertically, so the table's own scroll below only needs to be
    // horizontal.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        PageHeader(
            title = "MCP Performance",
            subtitle = "Tool execution latency, throughput, and reliability.",
        )

        // --------------- Real-time Summary Cards ---------------
        SectionLabel("Overview")
        // Each card gets weight 1f, so the four cards split the row width equally whatever the
        // length of their values.
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            // Total calls shows the raw count unformatted, tinted with the neutral accent color.
            PerformanceMetricCard(
                label = "Total Calls",
                value = snapshot.totalCalls.toString(),
                icon = Icons.Default.Build,
                iconDescription = "Total calls",
                color = AiTheme.colors.accent,
                modifier = Modifier.weight(1f),
            )
            PerformanceMetricCard(
                label = "Success Rate",
                value = if (snapshot.totalCalls > 0) {
                    // The zero-call guard avoids dividing by zero; e.g. 42 successes out of 48
                    // calls give 0.875, which pct1 turns into 87.5 %.
                    val rate = snapshot.totalSuccesses.toDouble() / snapshot.totalCalls
                    "${pct1(rate)} %"
                } else "N/A",
                icon = Icons.Default.CheckCircle,
                iconDescription = "Success rate",
                color = successGreen,
                modifier = Modifier.weight(1f),
            )
            // The card tint follows the average latency band, so the same card changes color at
            // 100 ms and again above 500 ms.
            PerformanceMetricCard(
                label = "Avg Latency",
                value = formatLatency(snapshot.avgLatencyMs),
                icon = Icons.Default.Speed,
                iconDescription = "Average latency",
                color = latencyColor(snapshot.avgLatencyMs),
                modifier = Modifier.weight(1f),
            )
            // Uptime shows at most two units, so seconds disappear once it passes an hour.
            PerformanceMetricCard(
                label = "Uptime",
                value = formatUptime(snapshot.uptimeMs),
                icon = Icons.Default.Timer,
                iconDescription = "Uptime",
                color = AiTheme.colors.info.fg,
                modifier = Modifier.weight(1f),
            )
        }

        // --------------- Per-Tool Breakdown ---------------
        if (snapshot.toolMetrics.isNotEmpty()) {
            SectionLabel("Per-Tool Breakdown")

            // Keyed on the tool map and both sort settings, so the sort reruns only when one of
            // them changes, not on every recomposition.
            val sortedTools = remember(snapshot.toolMetrics, sortColumn, sortDescending) {
                // The key lambda returns a different Comparable type per column (text, count,
                // latency, rate), but every key in one sort comes from the same column, so
                // compareBy never compares mixed types.
                val sorted = snapshot.toolMetrics.values.toList().sortedWith(
                    compareBy { tool ->
                        when (sortColumn) {
                            // Names are lowercased so the order ignores case.
                            ToolColumn.NAME -> tool.toolName.lowercase()
                            ToolColumn.TOTAL_CALLS -> tool.callCount
                            ToolColumn.AVG_LATENCY -> tool.avgLatencyMs
                            ToolColumn.P95_LATENCY -> tool.p95LatencyMs
                            ToolColumn.ERROR_RATE -> tool.errorRate
                        }
                    },
                )
                // Descending order reverses the ascending result, so tools with equal keys appear
                // in the reverse of their ascending order.
                if (sortDescending) sorted.reversed() else sorted
            }

            // Clicking the active column flips direction; a new column starts descending, except names
            val onSort: (ToolColumn) -> Unit = remember {
                { col: ToolColumn ->
                    if (sortColumn == col) {
                        // The lambda is remembered once, but it reads and writes the delegated
                        // state when called, so it always sees the current column and direction.
                        sortDescending = !sortDescending
                    } else {
                        sortColumn = col
                        // Example: with Calls active, clicking Tool sorts names ascending (A
                        // first), while clicking Avg sorts the slowest first.
                        sortDescending = col != ToolColumn.NAME
                    }
                }
            }

            PanelCard(Modifier.fillMaxWidth()) {
                // The fixed widths add up to 552 dp, plus 32 dp of gaps and 32 dp of padding,
                // about 616 dp in all, which can exceed narrow screens. The table therefore
                // scrolls sideways inside the card, and the header and rows share this one scroll.
                Column(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                ) {
                    // Sortable header row
                    Surface(
                        color = AiTheme.colors.panelAlt,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Each header passes its own column to onSort and uses the same fixed
                            // width as its data cell below; changing one width without the other
                            // misaligns the table.
                            SortableHeader(
                                column = ToolColumn.NAME,
                                activeColumn = sortColumn,
                                descending = sortDescending,
                                onClick = onSort,
                                modifier = Modifier.width(180.dp),
                                textAlign = TextAlign.Start,
                            )
                            SortableHeader(
                                column = ToolColumn.TOTAL_CALLS,
                                activeColumn = sortColumn,
                                descending = sortDescending,
                                onClick = onSort,
                                modifier = Modifier.width(72.dp),
                                textAlign = TextAlign.End,
                            )
                            SortableHeader(
                                column = ToolColumn.AVG_LATENCY,
                                activeColumn = sortColumn,
                                descending = sortDescending,
                                onClick = onSort,
                                modifier = Modifier.width(104.dp),
                                textAlign = TextAlign.End,
                            )
                            SortableHeader(
                                column = ToolColumn.P95_LATENCY,
                                activeColumn = sortColumn,
                                descending = sortDescending,
                                onClick = onSort,
                                modifier = Modifier.width(104.dp),
                                textAlign = TextAlign.End,
                            )
                            SortableHeader(
                                column = ToolColumn.ERROR_RATE,
                                activeColumn = sortColumn,
                                descending = sortDescending,
                                onClick = onSort,
                                modifier = Modifier.width(92.dp),
                                textAlign = TextAlign.End,
                            )
                        }
                    }
                    // A full-strength divider separates the header from the first data row; the
                    // row dividers below are lighter.
                    HorizontalDivider()

                    // Data rows — mirror the header widths so columns line up
                    sortedTools.forEach { tool ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The name cell width matches the Tool header, so long names wrap
                            // within 180 dp rather than widen the column.
                            Text(
                                text = tool.toolName,
                                style = AiTheme.type.caption,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.width(180.dp),
                            )
                            Text(
                                tool.callCount.toString(),
                                style = AiTheme.type.caption,
                                modifier = Modifier.width(72.dp),
                                textAlign = TextAlign.End,
                            )
                            // Average and P95 cells are colored independently, so a tool can show
                            // a green average beside a red P95.
                            Text(
                                text = formatLatency(tool.avgLatencyMs),
                                style = AiTheme.type.caption,
                                fontWeight = FontWeight.Medium,
                                color = latencyColor(tool.avgLatencyMs),
                                modifier = Modifier.width(104.dp),
                                textAlign = TextAlign.End,
                            )
                            Text(
                                text = formatLatency(tool.p95LatencyMs),
                                style = AiTheme.type.caption,
                                fontWeight = FontWeight.Medium,
                                color = latencyColor(tool.p95LatencyMs),
                                modifier = Modifier.width(104.dp),
                                textAlign = TextAlign.End,
                            )
                            // When the tool has no calls the cell shows "0 %" without calling
                            // pct1; otherwise errorRate is treated as a 0–1 fraction, e.g. 0.125
                            // becomes 12.5 %.
                            Text(
                                text = if (tool.callCount > 0) {
                                    "${pct1(tool.errorRate)} %"
                                } else "0 %",
                                style = AiTheme.type.caption,
                                fontWeight = FontWeight.Medium,
                                color = when {
                                    // Error-rate colors use their own bands: above 0.1 (10 %) is
                                    // danger, any nonzero rate up to 0.1 is warning, and exactly
                                    // zero is success.
                                    tool.errorRate > 0.1 -> AiTheme.colors.danger.fg
                                    tool.errorRate > 0.0 -> latencyAmber
                                    else -> successGreen
                                },
                                modifier = Modifier.width(92.dp),
                                textAlign = TextAlign.End,
                            )
                        }
                        // A half-transparent border divider follows every row, including the last.
                        HorizontalDivider(color = AiTheme.colors.border.copy(alpha = 0.5f))
                    }
                }
            }

            // --------------- Latency Distribution Legend ---------------
            PanelCard(Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The three legend bands mirror latencyColor: below 100 ms is success, 100 to
                    // 500 ms inclusive is warning, and above 500 ms is danger.
                    LatencyLegendItem(
                        color = successGreen,
                        label = "Fast (<100ms)",
                        detail = "P95 < 100ms",
                        modifier = Modifier.weight(1f),
                    )
                    LatencyLegendItem(
                        color = latencyAmber,
                        label = "Moderate (100–500ms)",
                        detail = "P95 100–500ms",
                        modifier = Modifier.weight(1f),
                    )
                    LatencyLegendItem(
                        color = AiTheme.colors.danger.fg,
                        label = "Slow (>500ms)",
                        detail = "P95 > 500ms",
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        } else {
            // Shown when toolMetrics is empty; the summary cards above still render, and Success
            // Rate reads N/A when there are no calls.
            PanelCard(Modifier.fillMaxWidth()) {
                Text(
                    text = "No MCP tool calls recorded yet. Execute a plan to begin collecting metrics.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}

/** Summary card showing one headline metric with its icon and label. */
@Composable
private fun PerformanceMetricCard(
    label: String,
    value: String,
    icon: ImageVector,
    iconDescription: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Content is stacked directly in the card: an icon row, a small gap, the value in display
    // size, and the label beneath.
    PanelCard(modifier) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                icon,
                iconDescription,
                tint = color,
                modifier = Modifier.size(18.dp),
            )
            // The spacer takes the rest of the row width, so the icon stays pinned at the start.
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(AiSpacing.sm))
        // The value reuses the display style with the numeric font family swapped in, and takes
        // the same tint as the icon.
        Text(
            text = value,
            color = color,
            style = AiTheme.type.display.copy(
                fontFamily = AiTheme.type.numeric.fontFamily,
            ),
        )
        Text(
            text = label,
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}

/** Legend entry for latency thresholds — tappable to expand/collapse detail. */
@Composable
private fun LatencyLegendItem(
    color: Color,
    label: String,
    detail: String,
    modifier: Modifier = Modifier,
) {
    // Each legend entry keeps its own expanded flag, so entries open independently.
    var expanded by remember { mutableStateOf(false) }

    // The whole surface is the click target and toggles the detail line.
    Surface(
        shape = MaterialTheme.shapes.small,
        color = AiTheme.colors.panelAlt,
        modifier = modifier.clickable { expanded = !expanded },
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // An empty 10 dp surface serves as the color swatch for the band.
                Surface(
                    shape = MaterialTheme.shapes.extraSmall,
                    color = color,
                    modifier = Modifier.size(10.dp),
                ) {}
                Text(
                    text = label,
                    style = AiTheme.type.caption,
                    fontWeight = FontWeight.Medium,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                // The icon swaps between Info and ExpandLess, and its content description changes
                // with it for accessibility.
                Icon(
                    if (expanded) Icons.Default.ExpandLess else Icons.Default.Info,
                    contentDescription = if (expanded) "Hide threshold details" else "Show threshold details",
                    tint = AiTheme.colors.textSecondary,
                    modifier = Modifier.size(16.dp),
                )
            }
            if (expanded) {
                Text(
                    text = detail,
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}

/**
 * Both are composable getters because AiTheme.colors is read during composition; they give the
 * same colors latencyColor returns for its two lower bands.
 */
private val successGreen: Color @Composable get() = AiTheme.colors.success.fg
private val latencyAmber: Color @Composable get() = AiTheme.colors.warning.fg

@Composable
private fun latencyColor(ms: Long): Color = when {
    ms < 100 -> AiTheme.colors.success.fg
    // 500 itself is still warning, so 99 ms is green, 500 ms amber and 501 ms red.
    ms <= 500 -> AiTheme.colors.warning.fg
    else -> AiTheme.colors.danger.fg
}

/** One decimal place percentage from a 0–1 fraction. */
fun pct1(fraction: Double): Double = round(fraction * 1000) / 10.0

/** Formats latency: ms below 1s, one-decimal seconds above. */
fun formatLatency(ms: Long): String {
    if (ms >= 1000) {
        // Truncates rather than rounds to one decimal: 1250 ms gives 12.5, then 12, then 1.2s, and
        // 1999 ms gives 1.9s, not 2.0s.
        val sec = (ms / 1000.0 * 10).toLong() / 10.0  // one decimal
        // Whole seconds drop the .0, so 2000 ms prints "2s" rather than "2.0s".
        return if (sec % 1.0 == 0.0) "${sec.toLong()}s" else "${sec}s"
    }
    // Anything below 1000, including zero or a negative value, prints as raw milliseconds.
    return "${ms}ms"
}

/** Human-readable uptime from session start. */
private fun formatUptime(ms: Long): String {
    // Integer division drops partial seconds; e.g. 3,725,000 ms gives s=3725, h=1, m=2 and sec=5.
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    // At an hour or more seconds are dropped, so 3,725,000 ms shows "1 h 2 m"; 125,000 ms shows "2
    // m 5 s", and anything under one second shows "0 s".
    return when {
        h > 0 -> "$h h $m m"
        m > 0 -> "$m m $sec s"
        else -> "$sec s"
    }
}

/** Table columns the per-tool breakdown can sort by. */
private enum class ToolColumn(val label: String) {
    /**
     * Each label is the header text in SortableHeader, followed by an arrow when that column is
     * active.
     */
    NAME("Tool"),
    TOTAL_CALLS("Calls"),
    AVG_LATENCY("Avg"),
    P95_LATENCY("P95"),
    ERROR_RATE("Error Rate"),
}

/** Clickable column header that shows a sort direction arrow. */
@Composable
private fun SortableHeader(
    column: ToolColumn,
    activeColumn: ToolColumn,
    descending: Boolean,
    onClick: (ToolColumn) -> Unit,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start,
) {
    // Only the active column gets the accent tint and an arrow: ▼ when descending, ▲ when
    // ascending.
    val isActive = column == activeColumn
    val color = if (isActive) AiTheme.colors.accent else AiTheme.colors.textPrimary
    val arrow = when {
        !isActive -> ""
        descending -> " ▼"
        else -> " ▲"
    }
    // The click area is the whole fixed-width box, not just the text.
    Box(
        modifier = modifier
            .clickable { onClick(column) }
            .padding(vertical = AiSpacing.xs),
    ) {
        // fillMaxWidth gives textAlign room to act, so numeric headers right-align over their
        // right-aligned cells.
        Text(
            text = column.label + arrow,
            style = AiTheme.type.caption,
            fontWeight = FontWeight.Bold,
            color = color,
            textAlign = textAlign,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
