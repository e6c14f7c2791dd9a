/*
 * Renders a scrollable dashboard that turns MCP tool-call metrics into estimated token counts and
 * USD costs. CostDashboardScreen collects state flows for metrics, subscription, org entitlements
 * and session start, then picks either the live session snapshot or a lifetime snapshot reshaped
 * into the same McpMetricsSnapshot. Every downstream section reads that one `displayed` value. The
 * estimated token total is split by a user-set input percentage and priced at the selected model's
 * per-million rates, and the results feed stat cards, budget banners, breakdowns and a projection
 * card. CSV exports from the breakdown sections go through one helper that copies to the clipboard
 * and then shows a snackbar.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType

import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.mcp.McpLifetimeSnapshot
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.McpMetricsSnapshot
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.ui.components.AiTooltip
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.cost.AiSpendLedgerSection
import com.seldaro.ai.ui.screens.cost.formatCost
import com.seldaro.ai.ui.screens.cost.formatPricePerMillion
import com.seldaro.ai.ui.screens.cost.formatTokenCount
import com.seldaro.ai.ui.screens.cost.CostProjectionCard
import com.seldaro.ai.ui.screens.cost.BudgetAlertBanner
import com.seldaro.ai.ui.screens.cost.InputOutputRatioSlider
import com.seldaro.ai.ui.screens.cost.ModelCostBreakdownSection
import com.seldaro.ai.ui.screens.cost.PerToolBreakdownSection
import com.seldaro.ai.ui.screens.cost.PricingModelPicker
import com.seldaro.ai.ui.screens.cost.ModelPricingReferenceSection
import com.seldaro.ai.ui.screens.cost.SavingsSection
import com.seldaro.ai.ui.screens.cost.SubscriptionBanner
import com.seldaro.ai.ui.screens.cost.CostTipsCard
import com.seldaro.ai.ui.screens.cost.TeamUsageSection
import com.seldaro.ai.ui.screens.cost.TokenBudgetAlertBanner
import com.seldaro.ai.ui.screens.cost.buildModelCostEntries
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AgentViewModel

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

import kotlin.time.Clock

/**
 * mcpMetrics serves two roles here: its metricsFlow drives the session view, and its
 * lifetimeSnapshot() is polled for the all-time view.
 */
@Composable
fun CostDashboardScreen(mcpMetrics: McpMetrics, modifier: Modifier = Modifier) {
    // Each emission recomposes the screen; its totalCalls value also keys the lifetime reload
    // further down.
    val metricsState = mcpMetrics.metricsFlow.collectAsState()

    // Cost-export buttons copy the CSV to the system clipboard ("Cost report
    // copied to clipboard") via the shared platform helper.
    val copyToClipboard = rememberClipboardCopy()
    // The host is remembered so it survives recomposition; showSnackbar suspends, which is why it
    // is launched in the composition-scoped coroutine scope below.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Each call launches a fresh coroutine, so repeated exports each request their own snackbar
    // rather than sharing one job.
    fun showCopiedSnackbar() {
        scope.launch { snackbarHostState.showSnackbar("Cost report copied to clipboard") }
    }
    // Shared by both breakdown sections as onExportCsv; it copies first and only then shows the
    // confirmation.
    fun exportCsv(csv: String) {
        copyToClipboard(csv)
        showCopiedSnackbar()
    }

    // Any tier other than Free counts as paid.
    val subscriptionRepository: SubscriptionRepository = koinInject()
    // Collected here so a tier change recomposes the banner and re-evaluates isPaid.
    val subscriptionState = subscriptionRepository.subscription.collectAsState()
    // isPaid only gates the CostProjectionCard below; paid tiers never see the projection.
    val isPaid = subscriptionState.value.tier != SubscriptionTier.FREE

    // Org entitlements feed the token-budget alert banner.
    val orgPolicyManager: OrgPolicyManager = koinInject()
    // The collected value is passed unchanged to TokenBudgetAlertBanner.
    val entitlementsState = orgPolicyManager.entitlements.collectAsState()

    // Plain remember, unlike the split and window toggle, so the model choice returns to this
    // default whenever the screen's saved state is recreated.
    val selectedModelId = remember { mutableStateOf("claude-sonnet-4-6") }
    // Keyed on the id, so the registry lookup reruns only when the picker changes it; an unknown
    // id falls back to the default model, and info is null only if that lookup also fails.
    val info = remember(selectedModelId.value) {
        ModelRegistry.get(selectedModelId.value) ?: ModelRegistry.get("claude-sonnet-4-6")
    }
    // With a null info both prices become 0.0, which makes every derived cost 0 while token counts
    // still show.
    val inputPricePerMToken = info?.inputPricePerMToken ?: 0.0
    val outputPricePerMToken = info?.outputPricePerMToken ?: 0.0

    // Token-usage split. The MCP protocol doesn't expose real input/output
    // token counts, so this is an estimate: the slider chooses the ratio.
    // Default is 80/20.
    val allTimeState = rememberSaveable { mutableStateOf(false) }
    // Stays null until the first lifetime snapshot arrives; the all-time view and its toggle
    // depend on it being non-null.
    val lifetimeState = remember { mutableStateOf<McpLifetimeSnapshot?>(null) }
    // Holds the input share as a whole percent; the output share is always derived as the
    // remainder.
    val splitState = rememberSaveable { mutableStateOf(80) }
    val totalCalls = metricsState.value.totalCalls
    // Keyed on the session call count, so the lifetime snapshot is reloaded once on entry and
    // again after every new recorded call.
    LaunchedEffect(totalCalls) { lifetimeState.value = mcpMetrics.lifetimeSnapshot() }

    // A saved true toggle is ignored until this snapshot exists, so the screen never shows an
    // empty all-time view.
    val lifetime = lifetimeState.value
    // Clamp to session until the first snapshot lands, then honor the toggle.
    val allTime = allTimeState.value && lifetime != null
    // The overview stats, the per-model/per-tool breakdowns and the savings
    // section all use the metrics of the selected window.
    val displayed: McpMetricsSnapshot = if (allTime && lifetime != null) {
        // Reshapes the lifetime counters into the session snapshot type so every section can take
        // either window without branching; the Long counts are narrowed with toInt().
        McpMetricsSnapshot(
            totalCalls = lifetime.totalCalls.toInt(),
            totalSuccesses = lifetime.totalSuccesses.toInt(),
            totalFailures = lifetime.totalFailures.toInt(),
            successRate = lifetime.successRate,
            avgLatencyMs = lifetime.avgLatencyMs,
            toolMetrics = lifetime.toolMetrics,
        )
    } else {
        // Session view: the live snapshot is used as is.
        metricsState.value
    }
    // Used in the section title and the total-tokens tooltip.
    val windowLabel = if (allTime) "all time" else "this session"
    // Also tells the per-tool section whether latency percentiles exist, since only session data
    // carries them.
    val sessionOnly = !allTime
    // Worked example: a split of 75 gives inputRatio 0.75 and outputRatio 0.25, so 2,000,000
    // tokens yield 1,500,000 input and 500,000 output tokens.
    val inputRatio = splitState.value / 100.0
    val outputRatio = 1.0 - inputRatio
    // An empty tool map sums to 0, so every token and cost figure reads zero.
    val totalTokens = displayed.toolMetrics.values.sumOf { it.totalTokenEstimate }
    // toLong() truncates, so inputTokens + outputTokens can come out one below totalTokens.
    val inputTokens = (totalTokens * inputRatio).toLong()
    val outputTokens = (totalTokens * outputRatio).toLong()
    // Prices are per million tokens: 1,500,000 input tokens at 3.0 cost 1.5 × 3.0 = 4.5, and
    // 500,000 output tokens at 15.0 add 7.5, for a total of 12.0.
    val inputCost = (inputTokens / 1_000_000.0) * inputPricePerMToken
    val outputCost = (outputTokens / 1_000_000.0) * outputPricePerMToken
    val totalCost = inputCost + outputCost

    // Editable budget threshold (USD). The threshold value is not
    // persisted — it defaults to $10 and is user-tunable via the field below.
    val customPrice = remember { mutableStateOf(10.0) }
    // Raw field text is kept separately from the numeric threshold, so partial or invalid input
    // can be shown without disturbing the last valid value in customPrice.
    val customPriceText = remember { mutableStateOf("10.00") }
    // Valid only when the text parses and is above zero; "", "0", "-5" and "abc" all mark the
    // field as an error.
    val customPriceValid = customPriceText.value.toDoubleOrNull()?.takeIf { it > 0 } != null

    // Per-model cost decomposition, recomputed when the snapshot, the
    // selected model or the token/cost totals change.
    val modelEntries = remember(
        displayed, selectedModelId.value, totalCost, inputTokens, outputTokens,
    ) {
        // Recomputed only when one of the keys above changes, not on every recomposition.
        buildModelCostEntries(
            snapshot = displayed,
            modelId = selectedModelId.value,
            totalCost = totalCost,
            inputTokens = inputTokens,
            outputTokens = outputTokens,
        )
    }

    // Cost projection anchors on the active session's start time. Falls
    // back to "now" when no session start has been recorded yet.
    val agentViewModel: AgentViewModel = koinInject()
    // The session start is read as an Instant and converted to epoch milliseconds for the
    // projection card.
    val sessionStartedAt = agentViewModel.sessionStartedAt.collectAsState().value
    // When no start is recorded, "now" is re-read on every recomposition, so the projection anchor
    // moves until a real start appears.
    val projectedSessionStartMs = sessionStartedAt?.toEpochMilliseconds()
        ?: Clock.System.now().toEpochMilliseconds()

    // The Scaffold is used only for its snackbar slot and canvas colour; all content sits in one
    // scrolling column padded by innerPadding.
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = AiTheme.colors.canvas,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(AiSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
        ) {
            PageHeader(
                title = "Cost & Savings",
                subtitle = "Track estimated token usage and costs across MCP tool calls.",
            )
            // The banner receives the whole subscription value, not just the paid flag.
            SubscriptionBanner(subscriptionState.value)

            // Spend compared against the org's token budget.
            TokenBudgetAlertBanner(summary = entitlementsState.value)

            // Takes no arguments, so it shows the same data regardless of the window toggle or the
            // chosen model.
            AiSpendLedgerSection()

            // Selecting a model updates selectedModelId, which re-keys both the info lookup and
            // modelEntries.
            PricingModelPicker(
                selectedModelId = selectedModelId.value,
                onSelect = { selectedModelId.value = it },
            )

            // Changing the slider re-derives the token split and every cost on the next
            // recomposition.
            InputOutputRatioSlider(
                inputPercent = splitState.value,
                onChange = { splitState.value = it },
            )

            // Compares against customPrice, which still holds the last valid threshold while the
            // text field shows an error.
            BudgetAlertBanner(
                totalCostUsd = totalCost,
                budgetLimitUsd = customPrice.value,
            )

            // ── Budget alert threshold editor ──────────────────────────
            OutlinedTextField(
                value = customPriceText.value,
                onValueChange = { raw ->
                    customPriceText.value = raw
                    raw.toDoubleOrNull()?.takeIf { it > 0 }?.let {
                        // Only positive parses reach the threshold; anything else changes the text
                        // but not the alert limit.
                        customPrice.value = it
                    }
                },
                singleLine = true,
                label = { Text("Budget alert threshold (USD)") },
                leadingIcon = { Text("\$") },
                modifier = Modifier.fillMaxWidth(),
                isError = !customPriceValid,
                supportingText = if (!customPriceValid) {
                    { Text("Enter an amount greater than 0") }
                } else {
                    // Passing null removes the supporting-text slot instead of rendering an empty
                    // line.
                    null
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )

            // ── Usage stats ────────────────────────────────────────────
            SectionLabel("Cost Overview ($windowLabel)")
            // Window toggle, shown once the lifetime snapshot has loaded.
            if (lifetime != null) {
                // The two chips form a single choice: each one writes a fixed value to
                // allTimeState, so tapping the selected chip again changes nothing.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FilterChip(
                        selected = !allTime,
                        onClick = { allTimeState.value = false },
                        label = { Text("This session") },
                    )
                    FilterChip(
                        selected = allTime,
                        onClick = { allTimeState.value = true },
                        label = { Text("All time") },
                    )
                }
            }
            // The ledger stores durations, not percentiles, so P95 reads "—"
            // in the All-time view.
            Text(
                text = buildString {
                    // The caption explains where the current figures come from, with wording that
                    // matches the active window.
                    if (allTime) {
                        append(
                            "Every MCP tool call is recorded to a local ledger, so these figures survive restarts",
                        )
                        // A missing or zero start time drops the "since" clause, leaving just the
                        // sentence about restarts.
                        val since = lifetime?.since ?: 0L
                        if (since > 0L) append(" and cover everything since ${formatLedgerStart(since)}")
                        append(
                            ". P95 latency is not kept for all-time (the ledger stores durations, not percentiles), so that column reads —.",
                        )
                    } else {
                        append("These figures cover this app session only and reset on restart. ")
                        append(
                            "Switch to All time for the persisted ledger; lifetime model spend lives in the Cost & Savings ledger above.",
                        )
                    }
                },
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
            )
            // Four equal-weight cards share the row width; the token cards read the truncated
            // split values.
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                CostStat(
                    label = "Total tokens",
                    value = formatTokenCount(totalTokens),
                    icon = Icons.Default.Tag,
                    tooltip = "Estimated tokens across all MCP tool calls ($windowLabel)",
                    modifier = Modifier.weight(1f),
                )
                CostStat(
                    label = "Input tokens",
                    value = formatTokenCount(inputTokens),
                    icon = Icons.Default.Download,
                    tooltip = "Share of tokens attributed to prompt (input) traffic at the configured ratio",
                    modifier = Modifier.weight(1f),
                )
                CostStat(
                    label = "Output tokens",
                    value = formatTokenCount(outputTokens),
                    icon = Icons.Default.Upload,
                    tooltip = "Share of tokens attributed to generated (output) traffic at the configured ratio",
                    modifier = Modifier.weight(1f),
                )
                CostStat(
                    label = "Est. total cost",
                    value = formatCost(totalCost),
                    icon = Icons.Default.AttachMoney,
                    tooltip = "Input + output cost at the selected model's pricing",
                    modifier = Modifier.weight(1f),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // These two cards show each half of the cost next to the per-million rate that
                // produced it.
                PanelCard(modifier = Modifier.weight(1f), contentPadding = PaddingValues(AiSpacing.md)) {
                    MetricStat(label = "Input cost", value = formatCost(inputCost))
                    Spacer(modifier = Modifier.height(AiSpacing.xs))
                    Text(
                        "at ${formatPricePerMillion(inputPricePerMToken)}/M tokens",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textTertiary,
                    )
                }
                PanelCard(modifier = Modifier.weight(1f), contentPadding = PaddingValues(AiSpacing.md)) {
                    MetricStat(label = "Output cost", value = formatCost(outputCost))
                    Spacer(modifier = Modifier.height(AiSpacing.xs))
                    Text(
                        "at ${formatPricePerMillion(outputPricePerMToken)}/M tokens",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textTertiary,
                    )
                }
            }

            // Shown only to free-tier users in the session view, because the projection is
            // anchored on the session start and session cost.
            if (!isPaid && sessionOnly) {
                CostProjectionCard(
                    sessionStartMs = projectedSessionStartMs,
                    sessionCostUsd = totalCost,
                )
            }

            // ── Savings summary ────────────────────────────────────────
            SavingsSection(
                snapshot = displayed,
                totalTokens = totalTokens,
                totalCost = totalCost,
            )

            // ── Team usage ─────────────────────────────────────────────
            TeamUsageSection()

            // ── Per-Model Cost Breakdown ───────────────────────────────
            ModelCostBreakdownSection(
                entries = modelEntries,
                onExportCsv = ::exportCsv,
            )

            // ── Per-tool cost breakdown ────────────────────────────────
            PerToolBreakdownSection(
                snapshot = displayed,
                inputRatio = inputRatio,
                outputRatio = outputRatio,
                inputPricePerM = inputPricePerMToken,
                outputPricePerM = outputPricePerMToken,
                onExportCsv = ::exportCsv,
                hasLatencyDistribution = sessionOnly,
            )

            // ── Model pricing reference ────────────────────────────────
            ModelPricingReferenceSection()

            // ── Cost Optimization Tips ─────────────────────────────────
            CostTipsCard()

            // ── Disclaimer ─────────────────────────────────────────────
            PanelCard(modifier = Modifier.fillMaxWidth(), title = "Pricing Assumptions") {
                // Falls back to the raw id when the registry has no entry for it.
                val modelLabel = info?.displayName ?: selectedModelId.value
                Text(
                    "Model: $modelLabel · Input: ${formatPricePerMillion(inputPricePerMToken)}/M · " +
                        "Output: ${formatPricePerMillion(outputPricePerMToken)}/M · " +
                        "Split: ${splitState.value}% input / ${100 - splitState.value}% output",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
                Spacer(modifier = Modifier.height(AiSpacing.xs))
                Text(
                    // The MCP protocol doesn't separate prompt vs generated
                    // tokens, so the slider is the only way to apportion
                    // them within a single number.
                    "Costs are attributed to the model you select above. Change it to match your " +
                        "AI client configuration. Actual costs depend on your provider and plan.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}

// ─── Stat Cards ─────────────────────────────────────────────────────────────

@Composable
private fun CostStat(
    label: String,
    value: String,
    icon: ImageVector,
    tooltip: String,
    modifier: Modifier = Modifier,
) {
    // Wraps the whole MetricStat in the tooltip, so the hover text belongs to the card content,
    // not only the label.
    PanelCard(modifier = modifier, contentPadding = PaddingValues(AiSpacing.md)) {
        AiTooltip(text = tooltip) {
            MetricStat(label = label, value = value, icon = icon)
        }
    }
}

/**
 * Builds a coarse relative phrase from whole days elapsed, using 30-day months and 365-day years;
 * for example, 75 days gives "2 months ago", 400 gives "a year ago" and 800 gives "2 years ago".
 */
private fun formatLedgerStart(epochMs: Long): String {
    // Integer division by the milliseconds in a day floors the result, so anything under 24 hours
    // counts as 0 days.
    val days = (Clock.System.now().toEpochMilliseconds() - epochMs) / 86_400_000L
    return when {
        // A timestamp in the future gives a negative day count and also reads "today".
        days <= 0 -> "today"
        days == 1L -> "yesterday"
        days < 30 -> "$days days ago"
        days < 365 -> "${days / 30} months ago"
        days < 730 -> "a year ago"
        else -> "${days / 365} years ago"
    }
}
