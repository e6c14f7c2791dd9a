/*
 * Shows a plan picker once the trial has ended and lets the user start checkout for a paid tier.
 * It reads the repository's subscription as Compose state, builds three plan cards and marks the
 * card whose tier matches the current one. A single `checkoutInProgress` value records which
 * checkout is running and disables every plan button until it finishes. The text returned by
 * `launchCheckout` is kept in `statusMessage` and shown under the cards. The bottom buttons hand
 * control back through `onSubscriptionUpdated`, either directly or after `repository.refresh()`,
 * and can also sign the user out when the caller passes a handler.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Pricing-plans screen — shown when the user's free trial has ended.
 *
 * Lists the available tiers with a single CTA per card. Clicking a paid
 * tier's CTA starts checkout for that tier; the buttons below let the user
 * continue on the free plan, refresh the subscription after paying, or sign out.
 */
@Composable
fun UpgradeRequiredScreen(
    repository: SubscriptionRepository = koinInject(),
    uriHandler: UriHandler = LocalUriHandler.current,
    onSubscriptionUpdated: () -> Unit = {},
    onSignOut: (() -> Unit)? = null,
) {
    // Local display-only record for one card; `tier` is the only field tied to behaviour, since it
    // is compared with the subscription and passed to checkout.
    data class PlanCard(
        val tier: SubscriptionTier,
        val priceLabel: String,
        val tagline: String,
        val bullets: List<String>,
    )

    // `collectAsState` recomposes the screen whenever `repository.subscription` emits, so the
    // "Current" pill and the button labels follow the latest tier.
    val subscription by repository.subscription.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the tier whose checkout is running, or null when idle. While it is non-null, all plan
    // buttons are disabled, so only one checkout can run at a time. For example, clicking Pro sets
    // PRO, and the Team button is disabled as well.
    var checkoutInProgress by remember { mutableStateOf<SubscriptionTier?>(null) }
    // Holds the last string returned by `launchCheckout`. Null hides the caption, and a later
    // checkout result replaces the earlier one.
    var statusMessage by remember { mutableStateOf<String?>(null) }

    // The list is rebuilt on every recomposition. Its order is the left-to-right order of the
    // cards in the horizontal row.
    val plans = listOf(
        PlanCard(
            tier = SubscriptionTier.FREE,
            priceLabel = "₹0 / month",
            tagline = "Local-first — bring your own keys",
            bullets = listOf(
                "Local engine + AI Mesh (standard)",
                "Bring-your-own API key (Claude, GPT, Gemini…)",
                "All MCP tools + full agent",
            ),
        ),
        PlanCard(
            tier = SubscriptionTier.PRO,
            priceLabel = "₹1,000 / month",
            tagline = "For individuals shipping daily",
            bullets = listOf(
                "Everything in Free",
                "AI Mesh priority routing + higher limits",
                "Priority support",
            ),
        ),
        PlanCard(
            tier = SubscriptionTier.TEAM,
            priceLabel = "₹1,000 / user / month",
            tagline = "Teams + workspace sharing",
            bullets = listOf(
                "Everything in Pro",
                "Team Knowledge sharing + sync",
                "Workspace billing + SSO + audit log",
            ),
        ),
    )

    Surface(modifier = Modifier.fillMaxSize(), color = AiTheme.colors.canvas) {
        // The column scrolls vertically and the card row scrolls horizontally, so the fixed 280dp
        // cards stay reachable in small windows.
        Column(
            modifier = Modifier
                .padding(AiSpacing.xxl)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Your free trial has ended",
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.display,
            )
            Spacer(modifier = Modifier.height(AiSpacing.sm))
            Text(
                text = "Keep using Seldaro AI for free — local models, the AI Mesh, and your own API keys (Settings → Providers) — or upgrade to Pro for AI Mesh priority and more.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.body,
            )
            Spacer(modifier = Modifier.height(AiSpacing.xxl))

            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                for (card in plans) {
                    // The check compares tiers directly. A user on FREE sees the pill and "Current
                    // plan" on the Free card, because the `isCurrent` branch comes before
                    // `isFree`.
                    val isCurrent = subscription.tier == card.tier
                    val isFree = card.tier == SubscriptionTier.FREE
                    PanelCard(
                        modifier = Modifier
                            .width(280.dp)
                            .heightIn(min = 360.dp),
                    ) {
                        // `fillMaxHeight` together with the `weight(1f)` spacer below pushes the
                        // button to the bottom of the card. Within the 360dp minimum height, this
                        // keeps buttons aligned across cards that have different bullet counts.
                        Column(modifier = Modifier.fillMaxHeight()) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                            ) {
                                Text(
                                    text = card.tier.displayName,
                                    color = AiTheme.colors.textPrimary,
                                    style = AiTheme.type.heading,
                                )
                                if (isCurrent) StatusPill("Current", AiStatus.Success)
                            }
                            Spacer(modifier = Modifier.height(AiSpacing.xs))
                            Text(
                                text = card.priceLabel,
                                color = AiTheme.colors.accent,
                                style = AiTheme.type.numeric,
                            )
                            Spacer(modifier = Modifier.height(AiSpacing.sm))
                            Text(
                                text = card.tagline,
                                color = AiTheme.colors.textSecondary,
                                style = AiTheme.type.body,
                            )
                            Spacer(modifier = Modifier.height(AiSpacing.lg))
                            for (bullet in card.bullets) {
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Text(
                                        text = "•  ",
                                        color = AiTheme.colors.textSecondary,
                                        style = AiTheme.type.body,
                                    )
                                    Text(
                                        text = bullet,
                                        color = AiTheme.colors.textPrimary,
                                        style = AiTheme.type.body,
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.weight(1f))
                            // Branch order decides the label. For example, with the user on PRO
                            // and a Team checkout running, the Pro card reads "Current plan", Team
                            // reads "Opening checkout…" and Free reads "Default".
                            val label = when {
                                isCurrent -> "Current plan"
                                isFree -> "Default"
                                checkoutInProgress == card.tier -> "Opening checkout…"
                                else -> "Upgrade to ${card.tier.displayName}"
                            }
                            // The keys cover the captured plain values. `checkoutInProgress` and
                            // `statusMessage` are read and written through their state delegates,
                            // so the remembered lambda always sees their current values without
                            // being keyed on them.
                            val onClick = remember(isFree, isCurrent, card, scope, repository, uriHandler) {
                                {
                                    // This repeats the `enabled` rule, so invoking the handler for
                                    // the Free card or the current card does nothing.
                                    if (!isCurrent && !isFree) {
                                        checkoutInProgress = card.tier
                                        // The coroutine runs in the composition's scope.
                                        // `checkoutInProgress` is cleared only after
                                        // `launchCheckout` returns, which re-enables the buttons
                                        // and stores its message.
                                        scope.launch {
                                            statusMessage = launchCheckout(repository, card.tier, uriHandler)
                                            checkoutInProgress = null
                                        }
                                    }
                                }
                            }
                            // Only the Pro card uses `PrimaryButton` with the brand gradient. Free
                            // and Team use `SecondaryButton` with the same `enabled` and `loading`
                            // rules.
                            if (card.tier == SubscriptionTier.PRO) {
                                PrimaryButton(
                                    text = label,
                                    onClick = onClick,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !isCurrent && !isFree && checkoutInProgress == null,
                                    loading = checkoutInProgress == card.tier,
                                    brandGradient = true,
                                )
                            } else {
                                SecondaryButton(
                                    text = label,
                                    onClick = onClick,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !isCurrent && !isFree && checkoutInProgress == null,
                                    loading = checkoutInProgress == card.tier,
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(AiSpacing.xl))
            // The caption appears only once a checkout has returned a message.
            statusMessage?.let {
                Text(text = it, color = AiTheme.colors.info.fg, style = AiTheme.type.caption)
            }
            Spacer(modifier = Modifier.height(AiSpacing.lg))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // This calls `onSubscriptionUpdated` straight away without refreshing, leaving
                // what happens next to the caller.
                GhostButton(
                    text = "Continue with my own API key",
                    onClick = onSubscriptionUpdated,
                )
                GhostButton(
                    text = "I just paid — refresh subscription",
                    onClick = { scope.launch { repository.refresh(); onSubscriptionUpdated() } },
                )
                // The sign-out button is rendered only when the caller supplies `onSignOut`. With
                // the default null there is no way to sign out from this screen.
                if (onSignOut != null) {
                    GhostButton(text = "Sign out", onClick = onSignOut)
                }
            }
        }
    }
}
