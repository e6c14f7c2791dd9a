/*
 * Formats cost-screen values as display strings and CSV text, and provides Compose helpers for
 * cost colouring and table header cells. Each numeric formatter is a standalone pure function that
 * rounds or divides once and then works in whole-number arithmetic. Both CSV builders write a
 * fixed header line and then one row per entry. Tool rows get their token split and cost from the
 * ratios and per-million prices the caller passes in. The composables read AiTheme, so they must
 * run inside a composition.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.ToolMetricsSummary
import com.seldaro.ai.ui.screens.ModelCostEntry
import com.seldaro.ai.ui.theme.AiTheme

import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.text.padStart

internal const val DEFAULT_PRICING_MODEL_ID = "claude-sonnet-4-6"

/**
 * Costs from 0 up to just under 0.0001 show as "$0.00". Other costs round to ten-thousandths and
 * keep four decimals, so 1.23456 becomes 12346 units and shows as "$1.2346", and -0.5 shows as
 * "-$0.5000".
 */
internal fun formatCost(cost: Double): String {
    if (cost >= 0.0 && cost < 0.0001) return "$0.00"
    val units = (cost * 10_000.0).roundToLong()
    val negative = units < 0
    val absUnits = abs(units)
    val sign = if (negative) "-" else ""
    val whole = absUnits / 10_000
    val frac = (absUnits % 10_000).toString().padStart(4, '0')
    return sign + "$" + whole + "." + frac
}

/**
 * Truncates to one decimal instead of rounding, so 1_550_000 shows as "1.5M" and 1_999 shows as
 * "1.9K". Values below 1_000, including negatives, print unchanged.
 */
internal fun formatTokenCount(tokens: Long): String = when {
    tokens >= 1_000_000 -> "${tokens / 1_000_000}.${(tokens % 1_000_000) / 100_000}M"
    tokens >= 1_000 -> "${tokens / 1_000}.${(tokens % 1_000) / 100}K"
    else -> tokens.toString()
}

internal fun formatContextWindow(tokens: Int): String = when {
    tokens >= 1_000_000 -> "${tokens / 1_000_000}M"
    tokens >= 1_000 -> "${tokens / 1_000}K"
    else -> tokens.toString()
}

/**
 * Sub-second remainders are dropped, and seconds are omitted once hours appear. For example,
 * 3_725_000 ms becomes 3725 s, which shows as "1h 2m".
 */
internal fun formatDuration(ms: Long): String {
    val totalSec = ms / 1_000L
    val h = totalSec / 3_600
    val m = (totalSec % 3_600) / 60
    val s = totalSec % 60
    return when {
        h > 0 -> "${h}h ${m}m"
        m > 0 -> "${m}m ${s}s"
        else -> "${s}s"
    }
}

/**
 * Zero or negative prices show as "Free". Other prices round to cents and are zero-padded, so 3.5
 * shows as "$3.50".
 */
internal fun formatPricePerMillion(price: Double): String {
    if (price <= 0.0) return "Free"
    val cents = (price * 100.0).roundToLong()
    val whole = cents / 100
    val frac = cents % 100
    return "$" + whole + "." + if (frac < 10) "0$frac" else "$frac"
}

internal fun buildCsvString(entries: List<ModelCostEntry>): String {
    val sb = StringBuilder()
    sb.appendLine("Model ID,Display Name,Provider,Input Tokens,Output Tokens,Estimated Cost USD")
    entries.forEach { e ->
        sb.appendLine("${e.modelId},\"${e.displayName}\",${e.provider},${e.inputTokens},${e.outputTokens},${e.estimatedCostUsd}")
    }
    // trimEnd removes the newline after the last row.
    return sb.toString().trimEnd()
}

internal fun buildToolCsvString(
    tools: List<ToolMetricsSummary>,
    inputRatio: Double,
    outputRatio: Double,
    inputPricePerM: Double,
    outputPricePerM: Double,
    hasLatencyDistribution: Boolean = true,
): String {
    val sb = StringBuilder()
    sb.appendLine("Tool,Calls,Avg Latency ms,P95 Latency ms,Total Tokens,Estimated Cost USD")
    // With 2_000_000 tokens, ratios 0.75 and 0.25, and prices 3 and 15, the split is 1_500_000 in
    // and 500_000 out. That gives 4.5 + 7.5, a cost of 12.0.
    tools.forEach { t ->
        val inTok = (t.totalTokenEstimate * inputRatio).toLong()
        val outTok = (t.totalTokenEstimate * outputRatio).toLong()
        val cost = (inTok.toDouble() / 1_000_000) * inputPricePerM +
            (outTok.toDouble() / 1_000_000) * outputPricePerM
        // Leaving this field empty keeps six columns in the row.
        val p95 = if (hasLatencyDistribution) t.p95LatencyMs.toString() else ""
        sb.appendLine("\"${t.toolName}\",${t.callCount},${t.avgLatencyMs},$p95,${t.totalTokenEstimate},$cost")
    }
    return sb.toString().trimEnd()
}

@Composable
internal fun costColor(d: Double): Color = when {
    d > 1.0 -> AiTheme.colors.danger.fg
    d > 0.1 -> AiTheme.colors.warning.fg
    else -> AiTheme.colors.textPrimary
}

@Composable
internal fun TableHeaderCell(
    text: String,
    modifier: Modifier = Modifier,
    alignEnd: Boolean = false,
) {
    // Kept to one line with no wrapping.
    Text(
        text,
        modifier = modifier,
        style = AiTheme.type.caption,
        color = AiTheme.colors.textSecondary,
        fontWeight = FontWeight.Medium,
        textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
        maxLines = 1,
        softWrap = false,
    )
}

// ── Responsive layout constants ────────────────────────────────────────────
internal val NarrowLayoutBreakpoint = 600.dp
internal val MinTapTarget = 44.dp
