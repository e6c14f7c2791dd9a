package com.seldaro.ai.ui.screens.cost

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ai.auth.Subscription
import com.seldaro.ai.policy.EntitlementSummary
import com.seldaro.ai.policy.TokenBudgetLevel
import com.seldaro.ai.policy.reconcileTokenQuota
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner

/**
 * Token Budget Alert.
 *
 * Renders a graded banner as the user approaches and then hits their
 * monthly AI token budget (warning → danger).
 *
 * Hidden entirely when there is no summary or the budget has no alert level.
 */
@Composable
fun TokenBudgetAlertBanner(
    summary: EntitlementSummary?,
    modifier: Modifier = Modifier,
    subscription: Subscription? = null,
) {
    if (summary == null) return
    // Counts and percent come from the status reconciled with the subscription, not straight from
    // the summary.
    val status = reconcileTokenQuota(summary, true, subscription)
    // A null level means the budget needs no alert, so nothing is drawn.
    val level = status.level ?: return

    val used = formatTokenCount(status.used)
    val limit = formatTokenCount(status.limit)
    val pct = status.percent
    // A blank plan name reads as "your plan" in the sentence.
    val planName = summary.planName.ifBlank { "your plan" }

    val message = when (level) {
        TokenBudgetLevel.Approaching ->
            "AI token budget $pct% used — $used of $limit this month on $planName. " +
                "Hosted requests stop when the cap is reached; local models and your own " +
                "API keys are unaffected."
        TokenBudgetLevel.Exhausted ->
            "AI token budget exhausted — $used of $limit this month on $planName. " +
                "Hosted requests will be refused until the budget resets or the plan is raised; " +
                "local models and your own API keys keep working."
    }
    // Both whens are exhaustive with no else, so adding a level fails to compile until it gets a
    // message and status.
    val status2 = when (level) {
        TokenBudgetLevel.Approaching -> AiStatus.Warning
        TokenBudgetLevel.Exhausted -> AiStatus.Danger
    }
    ErrorBanner(message = message, modifier = modifier, status = status2)
}
