/*
 * Renders a settings card that summarizes the plan, the billing-account link, the renewal date and
 * the last settled charge, and lets the user start a checkout. Subscription and entitlement flows
 * from the injected repository and policy manager are collected as state, so the card recomposes
 * whenever either one emits. The invoice list is filtered and reduced to a single entry, which the
 * private helpers turn into a label. A local busy flag and a status message track the checkout
 * coroutine that the button launches.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler

import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.policy.InvoiceSummary
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.launchCheckout
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Payment-method summary. Payment data is owned by Stripe and never reaches the
 * client, so there is no card number or brand to display. The subscription
 * exposes only the billing-account reference, which drives the copy below.
 */
@Composable
fun PaymentMethodCard(
    invoices: List<InvoiceSummary>,
    modifier: Modifier = Modifier,
) {
    val repository = koinInject<SubscriptionRepository>()
    val policies = koinInject<OrgPolicyManager>()
    val subscription by repository.subscription.collectAsState()
    val entitlements by policies.entitlements.collectAsState()
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Guards against launching checkout twice: while busy is true the button is disabled and shows
    // loading.
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }

    // A plan name from the entitlements wins unless it is null or blank; otherwise the tier's
    // display name is used, and the same label feeds both the header pill and the Plan row.
    val planLabel = entitlements?.planName?.takeIf { it.isNotBlank() }
        ?: subscription.tier.displayName
    // Keeps only the first ten characters of the renewal value's string form; a null renewal shows
    // a dash.
    val renews = subscription.renewsAt?.toString()?.take(10) ?: "—"
    // Most recent settled invoice, ordered by payment date (creation date when unpaid).
    val lastInvoice = remember(invoices) {
        // The keys are strings, so maxByOrNull compares them lexicographically, and
        // remember(invoices) recomputes only when a different list is passed. An empty list, or
        // one with no settled invoices, yields null.
        invoices
            .filter { isSettled(it.status) }
            .maxByOrNull { it.paidAt.ifBlank { it.createdAt } }
    }

    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = "Plan & payment",
        titleTrailing = {
            StatusPill(
                text = planLabel,
                status = AiStatus.Info,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            KeyValueRow(key = "Plan", value = planLabel)
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            KeyValueRow(
                key = "Billing account",
                value = if (subscription.stripeCustomerId.isNullOrBlank()) {
                    "Not linked yet"
                } else {
                    "Linked to Stripe"
                },
            )
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            KeyValueRow(key = "Renews", value = renews)
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            KeyValueRow(key = "Last charge", value = lastChargeLabel(lastInvoice))
            Text(
                "Corvella never stores your card. Payment details are held by Stripe and " +
                    "are entered on their checkout page each time the plan changes.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
            )
            // Both labels start checkout for the PRO tier. busy is set before the launch and
            // cleared after launchCheckout returns, and its result string becomes the status
            // caption.
            SecondaryButton(
                text = if (subscription.tier == SubscriptionTier.FREE) "Choose a plan" else "Change plan",
                onClick = {
                    busy = true
                    scope.launch {
                        status = launchCheckout(repository, SubscriptionTier.PRO, uriHandler)
                        busy = false
                    }
                },
                enabled = !busy,
                loading = busy,
            )
            // Appears only once a checkout attempt has set a message; while status is null nothing
            // is drawn.
            status?.let {
                Text(it, style = AiTheme.type.caption, color = AiTheme.colors.info.fg)
            }
        }
    }
}

private fun lastChargeLabel(invoice: InvoiceSummary?): String {
    if (invoice == null) return "No charges yet"
    // Trimming drops the trailing space when the currency code is blank, so 12.5 with an empty
    // code gives "12.50".
    val amount = formatMoney(invoice.amount, invoice.currencyCode)
    // Uses the payment date, or the creation date when the invoice is unpaid, cut to ten
    // characters. If both are blank, the label is just the amount, e.g. "12.50 USD".
    val date = invoice.paidAt.ifBlank { invoice.createdAt }.take(10)
    return if (date.isBlank()) amount else "$amount on $date"
}

private fun isSettled(status: String): Boolean {
    // Matching ignores case, so "PAID" and "Succeeded" both count as settled; any other status,
    // including a blank one, does not.
    val normalized = status.lowercase()
    return normalized == "paid" || normalized == "succeeded"
}

/** An invoice amount with two decimals and its currency code, e.g. "12.50 USD". */
private fun formatMoney(amount: Double, currencyCode: String): String =
    "%.2f %s".format(amount, currencyCode).trim()
