package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.commerce.CommerceAgentSummary
import com.seldaro.ai.commerce.SummaryActionBucket
import com.seldaro.ai.commerce.formatMinor
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// This file holds one section of the store agent screen's source: the value
// dashboard panels, the per-action breakdown row, the window label helpers and
// the store gate panel. Members declared in other sections and used here:
//
// @Composable fun ColumnScope.StoreGatePanelContent(signedOut: Boolean, onRetry: () -> Unit)
// private fun actionTitle(action: String): String
@Composable
private fun ValueDashboardBody(summary: CommerceAgentSummary) {
    // Headline job counters.
    PanelCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row into four same-width columns, whatever the digit counts.
            MetricStat("Executed", summary.actionsExecuted.toString(), Modifier.weight(1f))
            MetricStat("Approved by you", summary.actionsApproved.toString(), Modifier.weight(1f))
            MetricStat("Rejected", summary.actionsRejected.toString(), Modifier.weight(1f))
            MetricStat("Blocked by policy", summary.actionsBlocked.toString(), Modifier.weight(1f))
        }
    }

    // Per-action breakdown.
    PanelCard {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // Rows follow the order of byAction; an empty list still shows the card, with no rows.
            for (bucket in summary.byAction) {
                ByActionRow(bucket)
            }
        }
    }
}

/**
 * One line per action bucket: the action's title, how many times it ran, and its amount.
 */
@Composable
private fun ByActionRow(bucket: SummaryActionBucket) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the title all leftover width, keeping the count pill and amount pinned to
        // the right edge.
        Text(
            actionTitle(bucket.action),
            Modifier.weight(1f),
            color = AiTheme.colors.textPrimary,
            style = AiTheme.type.body,
        )
        // The suffix is the multiplication sign, so a count of 3 reads "3×".
        StatusPill("${bucket.count}\u00d7", AiStatus.Neutral)
        Text(
            formatMinor(bucket.amountMinor),
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.numeric,
        )
    }
}

/** Human label for a time-window key. */
private fun windowLabel(window: String): String =
    when (window.lowercase()) {
        "24h" -> "Last 24h"
        "30d" -> "Last 30 days"
        else -> "Last 7 days"
    }

/** "day" / "month" / "week" phrasing for a time-window key. */
private fun windowWord(window: String): String =
    when (window.lowercase()) {
        "24h" -> "day"
        "30d" -> "month"
        else -> "week"
    }

/**
 * signedOut and onRetry are passed through unchanged; this wrapper only adds the card and its
 * extra-large padding.
 */
@Composable
private fun StoreGatePanel(signedOut: Boolean, onRetry: () -> Unit) {
    PanelCard(contentPadding = PaddingValues(AiSpacing.xl)) {
        StoreGatePanelContent(signedOut, onRetry)
    }
}
