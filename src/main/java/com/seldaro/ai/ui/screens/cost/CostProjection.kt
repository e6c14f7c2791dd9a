package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.AiTooltip
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * Projects estimated daily and monthly cost by linearly extrapolating this session's cost
 * over the time elapsed since the session started. Renders nothing when there is no cost yet
 * or too little elapsed time to extrapolate from.
 */
@OptIn(ExperimentalTime::class)
@Composable
fun CostProjectionCard(
    sessionStartMs: Long,
    sessionCostUsd: Double,
) {
    // A zero or negative cost renders nothing.
    if (sessionCostUsd <= 0.0) return
    // The clock is read only when this recomposes, so the projection does not advance on its own.
    val nowMs = Clock.System.now().toEpochMilliseconds()
    val elapsedMs = nowMs - sessionStartMs
    val elapsedHours = elapsedMs / (60.0 * 60.0 * 1000.0)
    // Also returns when the start lies after now, since elapsed time is then negative; 0.001 h is
    // 3.6 seconds.
    if (elapsedHours < 0.001) return // too little elapsed time to extrapolate meaningfully
    // For example, $0.50 over 2 h gives $0.25/h, $6.00 per day and $180.00 per 30-day month.
    val costPerHour = sessionCostUsd / elapsedHours
    val projectedDaily = costPerHour * 24.0
    val projectedMonthly = projectedDaily * 30.0

    PanelCard(modifier = Modifier.fillMaxWidth(), title = "Cost Projection") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
            verticalAlignment = Alignment.Top,
        ) {
            AiTooltip(
                text = "Linear extrapolation: ${formatCost(sessionCostUsd)} spent over " +
                    "${formatDuration(elapsedMs)} this session, scaled to 24 hours",
            ) {
                MetricStat(label = "Projected daily", value = formatCost(projectedDaily))
            }
            AiTooltip(
                text = "Projected daily cost scaled to a 30-day month",
            ) {
                MetricStat(label = "Projected monthly", value = formatCost(projectedMonthly))
            }
        }
        Spacer(Modifier.height(AiSpacing.md))
        Text(
            text = "Based on ${formatCost(sessionCostUsd)} over ${formatDuration(elapsedMs)} " +
                "this session.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}

/**
 * Shows a banner when [totalCostUsd] has crossed [budgetLimitUsd], or a warning once it
 * reaches 80% of it. Calling it with budgetLimitUsd<=0 simply renders nothing rather than
 * dividing by zero.
 */
@Composable
fun BudgetAlertBanner(totalCostUsd: Double, budgetLimitUsd: Double) {
    if (budgetLimitUsd <= 0.0) return
    val ratio = totalCostUsd / budgetLimitUsd
    when {
        // The exceeded case must come first: when takes the first match, and any ratio of 1.0 or
        // more also passes 0.8. For example, $85 of $100 gives 0.85, which is a warning.
        ratio >= 1.0 -> ErrorBanner(
            message = "Budget limit exceeded (${formatCost(totalCostUsd)} of " +
                "${formatCost(budgetLimitUsd)} used)",
            status = AiStatus.Danger,
        )
        ratio >= 0.8 -> ErrorBanner(
            message = "Approaching budget limit (${formatCost(totalCostUsd)} of " +
                "${formatCost(budgetLimitUsd)} used)",
            status = AiStatus.Warning,
        )
        else -> Unit // under 80% — no banner, no nagging
    }
}

/**
 * Slider for the input/output token split. Shows the current split as a readout in the
 * card's title row and reports changes, clamped to 0..100, through [onChange].
 */
@Composable
fun InputOutputRatioSlider(
    inputPercent: Int,
    onChange: (Int) -> Unit,
) {
    // Derived from inputPercent, so the two shares always sum to 100.
    val outputPercent = 100 - inputPercent
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title = "Input / Output Ratio",
        titleTrailing = {
            Text(
                "$inputPercent% in \u00B7 $outputPercent% out",
                style = AiTheme.type.numeric,
                color = AiTheme.colors.textSecondary,
            )
        },
    ) {
        // With 99 steps the range 0..100 splits into 100 intervals, so the slider snaps to whole
        // percents. The clamp keeps reported values within 0..100.
        Slider(
            value = inputPercent.toFloat(),
            onValueChange = { onChange(it.toInt().coerceIn(0, 100)) },
            valueRange = 0f..100f,
            steps = 99,
            modifier = Modifier.fillMaxWidth().heightIn(min = MinTapTarget),
        )
        Spacer(Modifier.height(AiSpacing.xs))
        Text(
            text = "How your tool-call traffic splits between prompt (input) tokens and generated " +
                "(output) tokens. Defaults to 80/20 — adjust to match your actual mix.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}
