package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.commerce.CommerceAgentSummary
import com.seldaro.ai.commerce.buildSummaryDisplay
import com.seldaro.ai.commerce.formatMinor
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun ValueDashboardBody(summary: CommerceAgentSummary) {
    // Rebuilt only when a summary unequal to the previous one arrives, so recomposition alone does
    // not recompute the display values.
    val display = remember(summary) { buildSummaryDisplay(summary) }

    // Hero value panel for the selected window.
    PanelCard(padding = PaddingValues(AiSpacing.xl)) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // Null content description keeps screen readers on the title text, since the icon
                // adds no meaning of its own.
                Icon(Icons.Default.Insights, null, Modifier.size(18.dp), tint = AiTheme.colors.accent)
                // The title takes the remaining width, which pushes the trend pill to the end of
                // the row.
                Text(
                    "This ${windowWord(summary.window)} at a glance",
                    style = AiTheme.type.title,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier.weight(1f),
                )

                // Trend pill: success when the trend is up, neutral otherwise.
                display.trendLabel?.let {
                    // Shown only when trendLabel is non-null, so a missing trend leaves no empty
                    // pill.
                    StatusPill(it, if (display.trendIsUp) AiStatus.Success else AiStatus.Neutral)
                }
            }

            // Hero sentence built from the summary display.
            Text(
                display.heroSentence,
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
            )

            if (display.isEmpty) {
                // Empty state — no numbers shown.
                HintText(
                    "Nothing yet — your agent will start working once you turn on a trigger. " +
                        "When it does, you'll see orders handled, money under management, and what's waiting for you here."
                )
            } else {
                // The impact numbers.
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
                    // All four stats use equal weight, so each gets a quarter of the row whatever
                    // the length of its value.
                    MetricStat(
                        label = "Orders handled",
                        value = summary.ordersHandled.toString(),
                        modifier = Modifier.weight(1f),
                    )
                    // Label text comes pre-formatted from the display, unlike the raw counts
                    // beside it, which are printed with toString.
                    MetricStat(
                        label = "Hours saved",
                        value = display.estHoursSavedLabel,
                        modifier = Modifier.weight(1f),
                    )
                    MetricStat(
                        label = "Under management",
                        value = display.autoMovedMinor.formatMinor(),
                        modifier = Modifier.weight(1f),
                    )
                    MetricStat(
                        label = "Waiting for you",
                        value = summary.actionsPending.toString(),
                        modifier = Modifier.weight(1f),
                    )
                }
                // The hours-saved estimate is labelled as one.
                Text(
                    "Hours saved is an estimate (~) based on typical handling time per action — a guide, not a measured figure.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textTertiary,
                )

                // Auto vs approval split.
                KeyValueRow(
                    "Moved automatically (no tap needed)",
                    summary.autoMovedMinor.formatMinor(),
                    valueMono = true,
                )
                // The approved and held amounts are printed in monospace so their digits line up
                // in the two rows.
                KeyValueRow(
                    "Held for your approval",
                    summary.heldForApprovalMinor.formatMinor(),
                    valueMono = true,
                )
            }
        }
    }

    // Uses the same isEmpty flag as the hero panel, so the empty hint and these sections never
    // show together.
    if (!display.isEmpty) {
        // What it did in the selected window.
        SectionLabel("What it did this ${windowWord(summary.window)}")
        PanelCard(padding = PaddingValues(AiSpacing.lg)) { whatItDidPanel(summary) }

        // Hidden when there are no action entries, even if the summary itself is not empty.
        if (summary.byAction.isNotEmpty()) {
            // Action-type rollup for the selected window.
            SectionLabel("By action")
            PanelCard(padding = PaddingValues(AiSpacing.lg)) { byActionPanel(summary) }
        }
    }
}
