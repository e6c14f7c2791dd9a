/*
 * Shows the organization block of settings, fed by the policy and entitlement state flows of an
 * OrgPolicyManager injected through Koin. Collecting both flows recomposes the section whenever
 * either one emits. When either holds content, a label is drawn, then an entitlements card and
 * then a governance card, each only when its data is present. The entitlements card draws a budget
 * banner and a meter for each positive limit. The governance card turns nullable allowlists into
 * short text, where null means nothing is restricted.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.policy.EntitlementSummary
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.components.UsageMeter
import com.seldaro.ai.ui.screens.cost.TokenBudgetAlertBanner
import com.seldaro.ai.ui.screens.cost.formatTokenCount
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.core.feature.aigateway.model.AiOrgPolicy

import org.koin.compose.koinInject

/**
 * Settings section showing org-level governance controls and entitlements.
 * Rendered only when OrgPolicyManager has a policy or entitlement data.
 */
@Composable
fun OrgPolicySection(modifier: Modifier = Modifier) {
    val manager  = koinInject<OrgPolicyManager>()
    val policy   = manager.policy.collectAsState().value
    // A summary whose hasData is false counts as absent, so an empty summary hides its card just
    // as null does.
    val entitled = manager.entitlements.collectAsState().value?.takeIf { it.hasData }

    // With neither value present the section returns before the Column, so not even the label is
    // drawn.
    if (policy == null && entitled == null) return

    Column(
        modifier              = modifier.fillMaxWidth(),
        verticalArrangement   = Arrangement.spacedBy(AiSpacing.xl),
    ) {
        SectionLabel(text = "Organization")

        // Entitlements always come before the governance card when both are present.
        entitled?.let { EntitlementsCard(it) }

        policy?.let { GovernancePolicyCard(it) }
    }
}

@Composable
private fun EntitlementsCard(ent: EntitlementSummary) {
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title   = "Plan & Entitlements",
        titleTrailing = {
            if (ent.planName.isNotBlank()) {
                // The pill is left out when planName is blank, so the title has no empty badge.
                StatusPill(ent.planName, AiStatus.Info)
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            // Inline token budget alert banner
            TokenBudgetAlertBanner(ent)

            // Seat usage
            if (ent.seatLimit > 0) {
                // A seat limit of zero gets no meter. Both counts are widened to Long for
                // UsageMeter, and the text shows raw counts such as "4 / 10".
                UsageMeter(
                    label = "Seats",
                    used  = ent.currentSeats.toLong(),
                    limit = ent.seatLimit.toLong(),
                    valueText = "${ent.currentSeats} / ${ent.seatLimit}",
                )
            }

            // AI token usage
            if (ent.aiMonthlyTokens > 0) {
                // Token counts are already Long. Both sides go through formatTokenCount for the
                // label, while the meter gets the raw values.
                UsageMeter(
                    label = "AI tokens this month",
                    used  = ent.tokensUsedThisMonth,
                    limit = ent.aiMonthlyTokens,
                    valueText = "${formatTokenCount(ent.tokensUsedThisMonth)} / ${formatTokenCount(ent.aiMonthlyTokens)}",
                )
            }

            // No limits shown as informational text
            if (ent.seatLimit == 0 && ent.aiMonthlyTokens == 0L) {
                // This note needs both limits to be exactly zero. If only one is zero, just the
                // other meter is shown and no note appears.
                Text(
                    text  = "Unlimited seats and AI usage on your plan.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}

@Composable
private fun GovernancePolicyCard(policy: AiOrgPolicy) {
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title   = "AI Governance Policy",
        titleTrailing = {
            if (policy.localOnlyMode) {
                // The lock pill shows only while local-only mode is on, matching the highlighted
                // row below.
                StatusPill("Local only", AiStatus.Warning, icon = Icons.Default.Lock)
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            // Model allowlist
            val modelSummary = policy.modelAllowlist?.let { list ->
                "${list.size} model${if (list.size == 1) "" else "s"} permitted"
            } ?: "All models"
            // Null reads "All models". A list of one reads "1 model permitted", three read "3
            // models permitted", and an empty list reads "0 models permitted".
            KeyValueRow(key = "Model allowlist", value = modelSummary)
            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // Provider allowlist; an empty list means no provider is permitted
            val providerSummary = policy.providerAllowlist
                ?.joinToString(", ")
                ?.ifBlank { "None" }
                ?: "All providers"
            // Null reads "All providers". An empty list joins to an empty string, which ifBlank
            // turns into "None". The list ["a", "b"] reads "a, b".
            KeyValueRow(key = "Provider allowlist", value = providerSummary)
            HorizontalDivider(color  = AiTheme.colors.borderSubtle)

            // Local-only mode
            KeyValueRow(
                key      = "Local-only mode",
                value      = if (policy.localOnlyMode) "Enforced" else "Off",
                valueColor = if (policy.localOnlyMode) AiTheme.colors.warning.fg else AiTheme.colors.textPrimary,
            )

            // Info note
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // The icon has no content description, so screen readers skip it and the text
                // beside it carries the meaning.
                Icon(Icons.Default.Lock, null, Modifier.size(11.dp), AiTheme.colors.textTertiary)
                Text(
                    text  = "Managed by your organization",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textTertiary,
                )
            }
        }
    }
}
