/*
 * Shows workspace gateway usage only when the session is authenticated and the org policy has been
 * fetched, reading both flags and the entitlements summary from the injected OrgPolicyManager.
 * TeamUsageSection holds the grouping choice, fetched rows, error text, loading flag and a retry
 * counter, and changing the grouping or bumping the counter reruns the fetch. The result selects
 * one of four states, and only a non-empty row list reaches TeamUsageTable, which draws a header
 * plus one weighted row per entry with TableNumberCell for the numbers.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.LocalIsAuthenticated
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.policy.OrgUsageRow
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.UsageMeter
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import org.koin.compose.koinInject

/**
 * Team / workspace gateway usage, grouped by model or by user. Hidden entirely
 * unless the session is authenticated and the org policy has been fetched
 * successfully. When the workspace has a monthly token budget it is shown as a
 * [UsageMeter] above the usage table.
 */
@Composable
fun TeamUsageSection(modifier: Modifier = Modifier) {
    val isAuthenticated = LocalIsAuthenticated.current
    val orgPolicyManager = koinInject<OrgPolicyManager>()
    val hasFetched by orgPolicyManager.hasFetchedSuccessfully.collectAsState()
    val entitlements by orgPolicyManager.entitlements.collectAsState()

    // Returning before the remember calls means the state below exists only while both checks
    // pass; if either drops, it is discarded and starts again from "model", no rows and loading
    // true when the section reappears.
    if (!isAuthenticated || !hasFetched) return

    // The first value of each pair is passed to fetchUsage and later compared in TeamUsageTable,
    // where "user" selects the "User" header and anything else shows "Model".
    val groupOptions = listOf("model" to "By model", "user" to "By user")
    var groupBy by remember { mutableStateOf("model") }
    var rows by remember { mutableStateOf<List<OrgUsageRow>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // retryKey carries no data; it exists only as an effect key, so incrementing it repeats the
    // fetch with the same grouping.
    var retryKey by remember { mutableStateOf(0) }

    // Keyed on both values, so a new grouping or retry cancels the running fetch and starts
    // another. Rows are never cleared here, so earlier rows stay in state but are hidden behind
    // the loading or error branches.
    LaunchedEffect(groupBy, retryKey) {
        loading = true
        error = null
        orgPolicyManager.fetchUsage(groupBy)
            .onSuccess { rows = it }
            .onFailure { error = it.message ?: "Could not load team usage" }
        // Runs after either outcome; a cancelled run never gets here, but the replacing run sets
        // loading to true first anyway.
        loading = false
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        SectionLabel(text = "Team Usage")

        PanelCard(
            title = "Workspace AI usage",
            modifier = Modifier.fillMaxWidth(),
            titleTrailing = {
                groupOptions.forEach { (key, label) ->
                    FilterChip(
                        selected = groupBy == key,
                        onClick = { groupBy = key },
                        label = { Text(text = label, style = AiTheme.type.caption) },
                        modifier = Modifier.height(28.dp),
                    )
                }
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                val summary = entitlements
                // The meter needs both an entitlements summary and a positive monthly limit, so a
                // limit of 0 hides the meter and its divider.
                if (summary != null && summary.aiMonthlyTokens > 0) {
                    UsageMeter(
                        label = "Monthly token budget",
                        used = summary.tokensUsedThisMonth,
                        limit = summary.aiMonthlyTokens,
                        valueText = "${formatTokenCount(summary.tokensUsedThisMonth)} / ${
                            formatTokenCount(
                                summary.aiMonthlyTokens
                            )
                        }",
                    )
                    HorizontalDivider(color = AiTheme.colors.borderSubtle)
                }

                when {
                    loading -> LoadingState()
                    error != null -> ErrorBanner(
                        message = "Team usage unavailable: $error",
                        onRetry = { retryKey++ },
                    )
                    // Covers both null (nothing fetched) and an empty list; rows is a delegated
                    // var that cannot be smart-cast, which is why the else branch still calls
                    // orEmpty.
                    rows.isNullOrEmpty() -> Text(
                        text = "No gateway usage recorded for your workspace yet.",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                    else -> TeamUsageTable(rows = rows.orEmpty(), groupBy = groupBy)
                }
            }
        }
    }
}

/**
 * Header and data rows share the 2:1:1:1:1 weights, so the key column takes two sixths of the
 * width left after spacing and the columns line up.
 */
@Composable
private fun TeamUsageTable(rows: List<OrgUsageRow>, groupBy: String) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            TableHeaderCell(
                text = if (groupBy == "user") "User" else "Model",
                modifier = Modifier.weight(2f),
            )
            TableHeaderCell(
                text = "Requests",
                modifier = Modifier.weight(1f),
                alignEnd = true
            )
            TableHeaderCell(
                text = "Tokens in",
                modifier = Modifier.weight(1f),
                alignEnd = true
            )
            TableHeaderCell(
                text = "Tokens out",
                modifier = Modifier.weight(1f),
                alignEnd = true
            )
            TableHeaderCell(
                text = "Cost",
                modifier = Modifier.weight(1f),
                alignEnd = true
            )
        }
        HorizontalDivider(color = AiTheme.colors.borderSubtle)
        rows.forEach { row ->
            val costUsd = row.costMicros.toDouble() / 1_000_000.0
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // A blank key shows as "(unknown)", and long keys are cut to one line with an
                // ellipsis so rows keep the same height.
                Text(
                    text = row.key.ifBlank { "(unknown)" },
                    modifier = Modifier.weight(2f),
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.body,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                TableNumberCell(row.requests.toString(), Modifier.weight(1f))
                TableNumberCell(formatTokenCount(row.inputTokens), Modifier.weight(1f))
                TableNumberCell(formatTokenCount(row.outputTokens), Modifier.weight(1f))
                TableNumberCell(formatCost(costUsd), Modifier.weight(1f))
            }
        }
    }
}

/**
 * End-aligned, single-line numeric text, matching the header cells that pass alignEnd.
 */
@Composable
private fun TableNumberCell(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        style = AiTheme.type.numeric,
        color = AiTheme.colors.textPrimary,
        maxLines = 1,
        textAlign = TextAlign.End,
    )
}
