/*
 * Shows how much the install's model calls cost over a selectable time window, and what the same
 * usage would have cost on a frontier reference model. AiSpendLedgerSection keeps the chosen
 * window and the computed Savings in remembered state. Each time the window changes, it reads call
 * records from AppDataRepository and passes them to SavingsCalculator. The resulting Savings
 * snapshot is handed read-only to the private composables that draw the hero metrics, the
 * local/cloud bar and the three breakdown panels. Only the chip row writes back to the shared
 * state, by changing the window.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ai.SavingsCalculator
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.components.TintedPill
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock

import org.koin.compose.koinInject

/**
 * "AI Cost & Savings (actual usage)" — the ledger view backed by [SavingsCalculator].
 *
 * It reads the model calls this install actually made and shows, for a selectable window:
 *  - what they ACTUALLY cost (local models are free; cloud priced from published rates),
 *  - what the SAME usage would have cost on the frontier reference model — an estimate, clearly labelled
 *    as "what you WOULD have paid", not money you were charged.
 *
 * Then a per-model / per-source / per-provider breakdown and a local-vs-cloud call split. Empty state explains how
 * savings appear once AI is used. Recomputes when the window changes.
 */
@Composable
fun AiSpendLedgerSection(modifier: Modifier = Modifier) {
    // Both dependencies come from the Koin graph through koinInject, so they must be registered
    // there before this section is composed.
    val repo = koinInject<AppDataRepository>()
    val calculator = koinInject<SavingsCalculator>()

    // The window is the single key that drives recomputation, and the section opens on the month
    // view.
    var window by remember { mutableStateOf(UsageWindow.MONTH) }
    var isLoading by remember { mutableStateOf(true) }
    // The value stays null until the first computation finishes, and the render branch below
    // treats null the same as an empty result.
    var savings by remember { mutableStateOf<SavingsCalculator.Savings?>(null) }
    var hasAnyCalls by remember { mutableStateOf(false) }

    // Keying on window cancels any in-flight read and starts a new one when the user picks another
    // window, so a stale window's result never overwrites the new one.
    LaunchedEffect(window) {
        isLoading = true
        // One instant is captured, so the window start is computed from a single "now" for this
        // run.
        val now = Clock.System.now().toEpochMilliseconds()
        // A failed read counts as "no calls" / an empty window rather than an error.
        hasAnyCalls = runCatching { repo.countModelCalls() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(0L) > 0L
        // Only calls since the window start feed the calculator, while the count above covers
        // every call ever made. A failure here yields an empty list, and only
        // CancellationException is rethrown so that cancelling the effect still stops the
        // coroutine instead of being swallowed by runCatching.
        val windowed = runCatching { repo.modelCallsSince(window.sinceMillis(now)) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
        // The savings state is assigned before isLoading is cleared, so the UI never sees loading
        // finished with a stale value.
        savings = calculator.compute(windowed)
        isLoading = false
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        SectionLabel("AI Cost & Savings (actual usage)")

        WindowSwitcher(window = window, onSelect = { window = it })

        // The branches are checked in order: spinner, then empty state, then the full ledger.
        when {
            // The spinner shows only on the first load. On later window changes, the previous
            // savings stay on screen while isLoading is true, which avoids a flash to the spinner.
            isLoading && savings == null ->
                LoadingState(label = "Reading your usage ledger…")
            // The !! is needed because a delegated local property cannot be smart-cast after the
            // null check.
            savings == null || savings!!.isEmpty ->
                EmptyLedgerState(hasAnyCalls = hasAnyCalls, window = window)
            else -> {
                // Reading the state once gives every child below the same snapshot for this
                // composition.
                val s = savings!!
                SavingsHero(savings = s, window = window)
                LocalCloudSplitBar(savings = s)
                BreakdownPanels(savings = s)
                // Footnote: the frontier comparison is an estimate of cost avoided, not money charged.
                Text(
                    text = "Actual = what your calls really cost (local models are free; cloud priced from published rates). " +
                        "“Saved vs frontier” is an estimate: what the SAME tokens would have cost if every call had run on " +
                        "${s.frontierReferenceModelName}. It is a “would have paid” comparison, not money you were charged.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}

/**
 * Draws one FilterChip per UsageWindow entry, in declaration order. Tapping the already-selected
 * chip does nothing, so no recomputation is triggered.
 */
@Composable
private fun WindowSwitcher(window: UsageWindow, onSelect: (UsageWindow) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        UsageWindow.entries.forEach { option ->
            FilterChip(
                selected = window == option,
                onClick = { if (window != option) onSelect(option) },
                label = { Text(option.label) },
            )
        }
    }
}

/**
 * The hero card shows the window headline, three equal-width metrics (actual cost, estimated
 * saving, local share) and a caption that restates the totals behind them.
 */
@Composable
private fun SavingsHero(savings: SavingsCalculator.Savings, window: UsageWindow) {
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(28.dp).clip(RoundedCornerShape(AiRadius.sm))
                        .background(AiGradients.brandWash(0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The null content description marks the icon as decorative, since the text
                    // beside it carries the meaning.
                    Icon(Icons.Default.Savings, null, Modifier.size(16.dp), AiTheme.colors.accent)
                }
                Text(
                    text = "What you saved by running local-first ${window.word}",
                    style = AiTheme.type.bodyStrong,
                    color = AiTheme.colors.textPrimary,
                )
            }
            // Each column gets weight 1f, so the three metrics split the row into equal thirds.
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl), verticalAlignment = Alignment.Top) {
                MetricStat(
                    label = "Actually paid (${window.word})",
                    value = SavingsCalculator.formatInrMinor(savings.actualCostMinor),
                    modifier = Modifier.weight(1f),
                )
                // The saved metric is stacked with an "est." pill, so the estimate label always
                // sits directly under the number.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    MetricStat(
                        label = "Saved vs frontier",
                        value = "≈" + SavingsCalculator.formatInrMinor(savings.savedMinor),
                    )
                    // "est." chip marks this as a comparison estimate, not charged money.
                    StatusPill(text = "est. · vs ${savings.frontierReferenceModelName}", status = AiStatus.Info)
                }
                // localCallPct is shown as-is with a percent sign; the calculator supplies it
                // already computed.
                MetricStat(
                    label = "Ran locally (free)",
                    value = "${savings.localCallPct}%",
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Bolt,
                )
            }
            // Plain-language reconciliation line so the numbers tie out visibly.
            Text(
                text = "${savings.totalCalls} calls ${window.word} · ${savings.localCalls} local, ${savings.cloudCalls} cloud · " +
                    "would have been ${SavingsCalculator.formatInrMinor(savings.frontierBaselineCostMinor)} on ${savings.frontierReferenceModelName}",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
            )
        }
    }
}

/** A simple two-segment bar: local (success color, free) vs cloud (accent) share of this window's calls. */
@Composable
private fun LocalCloudSplitBar(savings: SavingsCalculator.Savings) {
    // An empty window would give 0f/0f = NaN, which is not a valid weight, so the bar is skipped
    // entirely.
    if (savings.totalCalls == 0L) return
    // For example, 3 local calls out of 4 give localFraction 0.75 and cloudFraction 0.25, so the
    // two segments split the row width 3:1.
    val localFraction = savings.localCalls.toFloat() / savings.totalCalls.toFloat()
    val cloudFraction = 1f - localFraction
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(AiRadius.pill))
                .background(AiTheme.colors.panelAlt),
        ) {
            // Compose weights must be positive, so a zero-share segment is left out. With all
            // calls local, the local segment alone fills the rounded track.
            if (localFraction > 0f) Box(Modifier.weight(localFraction).fillMaxWidth().height(10.dp).background(AiTheme.colors.success.fg))
            if (cloudFraction > 0f) Box(Modifier.weight(cloudFraction).fillMaxWidth().height(10.dp).background(AiTheme.colors.accent))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            // The legend dots reuse the segment colours so each count matches its bar segment.
            LegendDot(color = AiTheme.colors.success.fg, label = "Local · free · ${savings.localCalls}")
            LegendDot(color = AiTheme.colors.accent, label = "Cloud · metered · ${savings.cloudCalls}")
        }
    }
}

/**
 * Draws a small pill-clipped colour dot followed by a caption label.
 */
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(AiRadius.pill)).background(color))
        Text(label, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
    }
}

/**
 * Renders three cards that share BreakdownRow and differ only in title, tint and chip. Rows appear
 * in the order the calculator returns each list.
 */
@Composable
private fun BreakdownPanels(savings: SavingsCalculator.Savings) {
    PanelCard(modifier = Modifier.fillMaxWidth(), title = "By model") {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            for (m in savings.byModel) {
                // Local models get a "local" chip, while cloud models show their provider id as
                // the chip, tinted by that provider's palette colour.
                BreakdownRow(
                    title = m.displayName,
                    tint = AiPalette.provider(m.providerId),
                    chipLabel = if (m.isLocal) "local" else m.providerId,
                    calls = m.calls,
                    actualMinor = m.actualCostMinor,
                    baselineMinor = m.baselineCostMinor,
                )
            }
        }
    }
    PanelCard(modifier = Modifier.fillMaxWidth(), title = "By source") {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            for (s in savings.bySource) {
                // Source rows carry no chip, and their titles go through sourceLabel.
                BreakdownRow(
                    title = sourceLabel(s.source),
                    tint = AiTheme.colors.accent,
                    chipLabel = null,
                    calls = s.calls,
                    actualMinor = s.actualCostMinor,
                    baselineMinor = s.baselineCostMinor,
                )
            }
        }
    }
    PanelCard(modifier = Modifier.fillMaxWidth(), title = "By provider") {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            for (p in savings.byProvider) {
                // The "free" chip appears only for local providers. Cloud providers show no chip
                // because the title already names them.
                BreakdownRow(
                    title = p.providerId,
                    tint = AiPalette.provider(p.providerId),
                    chipLabel = if (p.isLocal) "free" else null,
                    calls = p.calls,
                    actualMinor = p.actualCostMinor,
                    baselineMinor = p.baselineCostMinor,
                )
            }
        }
    }
}

/** One row of the breakdown: label + (optional tag) on the left, actual cost + dimmed baseline on the right. */
@Composable
private fun BreakdownRow(
    title: String,
    tint: Color,
    chipLabel: String?,
    calls: Long,
    actualMinor: Long,
    baselineMinor: Long,
) {
    // The left column takes all leftover width, which pushes the cost column to the row's end.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
                if (chipLabel != null) TintedPill(text = chipLabel, color = tint)
            }
            Text("$calls calls", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
        }
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs), horizontalAlignment = Alignment.End) {
            // A zero actual cost is drawn in the success colour to highlight free usage.
            Text(
                text = SavingsCalculator.formatInrMinor(actualMinor),
                style = AiTheme.type.body,
                fontWeight = FontWeight.Medium,
                color = if (actualMinor == 0L) AiTheme.colors.success.fg else AiTheme.colors.textPrimary,
            )
            // The baseline is always shown as an estimate, dimmed beside the actual cost.
            Text(
                text = "vs ${SavingsCalculator.formatInrMinor(baselineMinor)} (est.)",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
            )
        }
    }
}

/**
 * hasAnyCalls picks between "nothing in this window" and "never used". The first case is possible
 * because the count covers all time while the savings cover only the window.
 */
@Composable
private fun EmptyLedgerState(hasAnyCalls: Boolean, window: UsageWindow) {
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(AiRadius.md)).background(AiGradients.brandWash(0.16f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.Savings, null, Modifier.size(20.dp), AiTheme.colors.accent) }
            // Distinguish "nothing ever ran" from "nothing in THIS window" so the message is never contradictory.
            Text(
                text = if (hasAnyCalls) "No AI calls ${window.word}" else "No AI usage yet",
                style = AiTheme.type.bodyStrong,
                color = AiTheme.colors.textPrimary,
            )
            // The body text follows the same split as the heading, so heading and explanation
            // always agree.
            Text(
                text = if (hasAnyCalls)
                    "Nothing ran in this window. Try a wider range, or start a chat — every call is metered so your savings show up here."
                else
                    "Start a chat, run an agent, or use inline completions — Seldaro AI runs local models for free by default, " +
                        "and you'll see here exactly how much you saved versus frontier-token tools.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
    }
}

/** Human label for a model call's source value; unknown sources are shown as-is. */
private fun sourceLabel(source: String): String = when (source.lowercase()) {
    "chat" -> "Chat"
    "agent" -> "Agent runs"
    "completion" -> "Inline completions"
    "mcp" -> "MCP tool calls"
    else -> source
}
