package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.commerce.CommerceAgentPolicy
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.CommerceOpResult
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch

// The PolicyTab composable lays out the store agent's policy settings: the money-action
// switch, the spending limits, the allowed action checkboxes, and the save button.
@Composable
private fun PolicyTab(service: CommerceAgentService) {
    val state by service.state.collectAsState()
    val scope = rememberCoroutineScope()

    val existing = state.policy
    // The spinner replaces the form only on the first load. During a reload of an existing policy,
    // the form stays on screen so the fields don't flicker.
    if (state.loadingPolicy && existing == null) {
        LoadingState(message = "Loading policy…")
        return
    }

    // `current` is the loaded policy, or the default shape if the store has none yet.
    val current = existing ?: CommerceAgentPolicy()

    // Local editable mirror of the policy, seeded from the loaded record.
    var enabled by remember(existing) { mutableStateOf(current.enabled) }
    var dailyCap by remember(existing) { mutableStateOf(majorText(current.dailySpendCapMinor)) }
    var autoApprove by remember(existing) {
        mutableStateOf(majorText(current.autoApproveUnderMinor))
    }
    var alwaysAsk by remember(existing) {
        mutableStateOf(majorText(current.requiresApprovalAboveMinor))
    }
    var maxRefund by remember(existing) { mutableStateOf(majorText(current.maxRefundMinor)) }
    var maxCoupon by remember(existing) {
        mutableStateOf(majorText(current.maxCouponDiscountMinor))
    }
    var maxPriceChange by remember(existing) {
        mutableStateOf(current.maxPriceChangePct.toString())
    }
    // Stored action names are lowercased here before the checkboxes test them against the
    // GATEABLE_ACTIONS entries.
    var allowed by remember(existing) {
        mutableStateOf(current.allowedActions.map { it.lowercase() }.toSet())
    }

    // `saving` and `saveError` have no key, so a policy reload does not clear them. An in-flight
    // save or its error message survives the reseed.
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        // Enable toggle — the observable, plainly described on/off switch.
        PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    Text(
                        "Agent money actions",
                        style = AiTheme.type.heading,
                        color = AiTheme.colors.textPrimary,
                    )
                    Text(
                        if (enabled) {
                            "ON. The agent can move money within the limits below; anything beyond " +
                                "them waits for your approval."
                        } else {
                            "OFF. Agent money actions are turned off until you enable them — the " +
                                "agent can read your store but cannot refund, reprice, or issue coupons."
                        },
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = { enabled = it },
                )
            }
        }

        DryRunCard(service = service)

        SectionLabel("Limits")
        PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                CurrencyField(
                    value = autoApprove,
                    onValueChange = { autoApprove = it },
                    label = "Auto-approve under",
                    helper = "Refunds and changes under this amount happen automatically; " +
                        "anything higher waits for your tap.",
                )
                CurrencyField(
                    value = alwaysAsk,
                    onValueChange = { alwaysAsk = it },
                    label = "Always ask above",
                    helper = "A hard line: anything at or above this always waits for you, even if " +
                        "it slipped under the auto-approve number. Leave 0 to skip.",
                )
                CurrencyField(
                    value = dailyCap,
                    onValueChange = { dailyCap = it },
                    label = "Daily spend cap",
                    helper = "The most the agent can move in a day across all auto-approved actions.",
                )
                CurrencyField(
                    value = maxRefund,
                    onValueChange = { maxRefund = it },
                    label = "Max single refund",
                    helper = "A refund larger than this is blocked outright. Leave 0 for no " +
                        "per-refund cap.",
                )
                CurrencyField(
                    value = maxCoupon,
                    onValueChange = { maxCoupon = it },
                    label = "Max coupon discount",
                    helper = "A coupon worth more than this is blocked. Leave 0 for no cap.",
                )
                OutlinedTextField(
                    value = maxPriceChange,
                    onValueChange = { raw ->
                        maxPriceChange = raw.filter { it.isDigit() }.take(3)
                    },
                    label = { Text("Max price change (%)") },
                    supportingText = {
                        Text("A price change larger than this percent is blocked. Leave 0 for no cap.")
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        SectionLabel("Allowed actions")
        PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                Text(
                    "Only these kinds of money actions are even allowed — uncheck one and the " +
                        "agent can never do it, regardless of amount.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
                Spacer(Modifier.height(AiSpacing.xs))
                // Checkbox order follows GATEABLE_ACTIONS, not the order in the stored policy.
                for (action in CommerceAgentService.GATEABLE_ACTIONS) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                    ) {
                        Checkbox(
                            checked = action in allowed,
                            onCheckedChange = { on ->
                                allowed = if (on) allowed + action else allowed - action
                            },
                        )
                        Text(
                            actionTitle(action),
                            style = AiTheme.type.body,
                            color = AiTheme.colors.textPrimary,
                        )
                    }
                }
            }
        }

        // The error stays visible until the next save attempt clears it.
        saveError?.let { msg ->
            Text(msg, style = AiTheme.type.caption, color = AiTheme.colors.danger.fg)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            PrimaryButton(
                text = "Save policy",
                onClick = {
                    saveError = null
                    saving = true
                    val updated = CommerceAgentPolicy(
                        enabled = enabled,
                        dailySpendCapMinor = dailyCap.asMinor(),
                        autoApproveUnderMinor = autoApprove.asMinor(),
                        requiresApprovalAboveMinor = alwaysAsk.asMinor(),
                        maxRefundMinor = maxRefund.asMinor(),
                        maxCouponDiscountMinor = maxCoupon.asMinor(),
                        maxPriceChangePct = maxPriceChange.toIntOrNull() ?: 0,
                        allowedActions = CommerceAgentService.GATEABLE_ACTIONS.filter {
                            it in allowed
                        },
                    )
                    scope.launch {
                        when (val result = service.updatePolicy(updated)) {
                            is CommerceOpResult.Ok -> Unit
                            is CommerceOpResult.Err -> saveError = result.error.message
                        }
                        // This runs after both the Ok and Err branches, so the button is
                        // re-enabled whichever way the save ends.
                        saving = false
                    }
                },
                enabled = !saving,
                loading = saving,
            )
        }
        Spacer(Modifier.height(AiSpacing.xl))
    }
}
