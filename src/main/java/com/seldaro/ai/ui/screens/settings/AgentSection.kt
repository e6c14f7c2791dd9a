/*
 * Builds the agent settings screen section: two toggle rows and a retention field inside one card,
 * followed by a separate auto-route card. Each control reads a flow from an injected view model
 * through collectAsState and writes changes back through that view model's setter. What a control
 * shows therefore comes from the flow, except for the retention field's text, which is held
 * locally while typing. The auto-route card combines the stored routing policy with the
 * AutoRouter's organization lock to decide which chip is selected and which chips are enabled.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.ai.routing.RoutingPolicy
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.viewmodel.SettingsViewModel
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun AgentSection(modifier: Modifier = Modifier) {
    val agent = koinInject<AgentViewModel>()
    val app = koinViewModel<AppViewModel>()
    val settings = koinViewModel<SettingsViewModel>()
    // Both switches are controlled: their checked value comes from the collected flow, so a flip
    // shows only once the view model's flow emits the new value.
    val autoSummarize by agent.autoSummarizeEnabled.collectAsState()
    val learnFromPr by app.learnFromPrEnabled.collectAsState()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        // This card has no title; the two toggles and the retention row are stacked with dividers
        // between them.
        PanelCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                SettingToggleRow(
                    title = "Auto-summarize old conversation turns when context fills",
                    description = "When the active model's context window crosses 70% full, older turns are silently rolled into a single summary. Pinned messages are protected.",
                    checked = autoSummarize,
                    onCheckedChange = { agent.setAutoSummarizeEnabled(it) },
                )
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                SettingToggleRow(
                    title = "Learn from PRs",
                    description = "Every 30 minutes, scan recent commits and write touched files + decisions into the local knowledge graph. Powers `recall_decisions_for_file`. Off by default — nothing leaves your machine.",
                    checked = learnFromPr,
                    onCheckedChange = { app.setLearnFromPrEnabled(it) },
                )
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                AgentRunsRetentionRow(settings)
            }
        }
        // Auto-route sits in its own card below the toggles, and it injects its own view model and
        // router instead of taking them from this function.
        AgentAutoRouteSection()
    }
}

@Composable
private fun AgentRunsRetentionRow(model: SettingsViewModel) {
    val retention by model.agentRunsRetention.collectAsState()
    // The local text is keyed on the stored retention, so it is rebuilt whenever the saved value
    // changes. Typing "007" saves 7, and if the stored value was not already 7, the flow's
    // emission resets the field to "7". Clearing the field saves nothing, so the key is unchanged
    // and the field stays empty.
    val text = remember(retention) { mutableStateOf(retention.toString()) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs / 2)) {
            Text("Run history retention", color = AiTheme.colors.textPrimary, style = AiTheme.type.bodyStrong)
            Text(
                "Keep only the most recent runs in Agent Runs history; older rows and their spilled transcript files are deleted after each completed run. 0 = unlimited.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
        // Limiting input to six digits keeps the largest value at 999999, so toIntOrNull cannot
        // overflow Int; an empty string parses to null and leaves the stored value alone.
        OutlinedTextField(
            value = text.value,
            onValueChange = { raw ->
                // Keep at most six digits; only a parseable value is saved.
                val filtered = raw.filter { it.isDigit() }.take(6)
                text.value = filtered
                filtered.toIntOrNull()?.let { model.setAgentRunsRetention(it) }
            },
            modifier = Modifier.width(96.dp),
            singleLine = true,
            textStyle = AiTheme.type.body,
        )
    }
}

/**
 * A stateless row: the caller owns the checked value and must update it from onCheckedChange, or
 * the switch will not move.
 */
@Composable
fun SettingToggleRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left over after the switch, which keeps the
        // switch pinned at the row's right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs / 2)) {
            Text(title, color = AiTheme.colors.textPrimary, style = AiTheme.type.bodyStrong)
            Text(description, color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Auto-route preference picker. While the organization lock is active the
 * effective policy is forced to Local only and other options are disabled.
 */
@Composable
fun AgentAutoRouteSection(modifier: Modifier = Modifier) {
    val model = koinInject<AgentViewModel>()
    val policyState by model.routingPolicy.collectAsState()
    val autoRouter = koinInject<AutoRouter>()
    val orgLocked by autoRouter.isOrgLocked.collectAsState()
    // The lock only changes what is shown; policyState itself is never rewritten here, which is
    // why the user's own choice can come back once orgLocked turns false.
    val effectivePolicy = if (orgLocked) RoutingPolicy.LOCAL_ONLY else policyState

    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = "Auto-route",
        titleTrailing = {
            if (orgLocked) {
                StatusPill(text = "Locked: Local only", status = AiStatus.Warning, icon = Icons.Default.Lock)
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(
                "Let Seldaro AI pick the best provider for each message — local for quick tasks, cloud for heavy refactors. The chosen provider is shown as an \"Auto →\" pill below each reply so you can see (and override) the decision.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
            // Policies are laid out three per row in enum declaration order, so five entries would
            // give one row of three and one row of two.
            for (row in RoutingPolicy.entries.chunked(3)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm - 2.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    row.forEach { option ->
                        val selected = effectivePolicy == option
                        // While locked, only the Local only chip stays enabled, but onClick also
                        // checks orgLocked, so even that chip writes nothing during the lock.
                        val enabled = !orgLocked || option == RoutingPolicy.LOCAL_ONLY
                        FilterChip(
                            selected = selected,
                            onClick = { if (!orgLocked) model.setRoutingPolicy(option) },
                            label = { Text(option.displayName, style = AiTheme.type.caption) },
                            modifier = Modifier.height(32.dp),
                            enabled = enabled,
                            leadingIcon = if (selected) {
                                {
                                    Icon(
                                        if (orgLocked) Icons.Default.Lock else Icons.Default.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(14.dp),
                                    )
                                }
                            } else null,
                        )
                    }
                }
            }
            // When unlocked, the effective policy equals policyState, so its description matches
            // the selected chip; when locked, a fixed warning replaces it.
            Text(
                if (orgLocked) "Routing is locked to \"Local only\" by your organization's AI policy. Your own preference is kept and restored if the policy lifts."
                else policyState.description,
                color = if (orgLocked) AiTheme.colors.warning.fg else AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
    }
}
