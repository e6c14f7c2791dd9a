package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.seldaro.ai.policy.InvoiceSummary
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import org.koin.compose.koinInject

/**
 * Plan & payment card plus the workspace's invoices, newest first. Like the audit log, it stays
 * hidden until [OrgPolicyManager]'s first server fetch has succeeded.
 */
@Composable
fun BillingHistorySection(modifier: Modifier = Modifier) {
    val orgPolicyManager = koinInject<OrgPolicyManager>()
    val hasFetchedSuccessfully by orgPolicyManager.hasFetchedSuccessfully.collectAsState()
    if (!hasFetchedSuccessfully) return

    var invoices by remember { mutableStateOf<List<InvoiceSummary>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        orgPolicyManager.fetchInvoices()
            .onSuccess { invoices = it; error = null }
            .onFailure { error = it.message ?: "Failed to load invoices" }
    }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        PaymentMethodCard(invoices = invoices)
        error?.let { ErrorBanner(message = it) }
        PanelCard(title = "Billing history", modifier = Modifier.fillMaxWidth()) {
            if (invoices.isEmpty()) {
                Text("No invoices yet", style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
            }
            invoices.sortedByDescending { it.createdAt }.forEach { invoice ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                    Text(invoice.invoiceNumber.ifBlank { invoice.id }, style = AiTheme.type.code, color = AiTheme.colors.textPrimary, modifier = Modifier.weight(1f))
                    Text("${invoice.periodStart.take(10)} – ${invoice.periodEnd.take(10)}", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                    Text("${invoice.amount} ${invoice.currencyCode}", style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
                    Text(invoice.status, style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                }
            }
        }
    }
}
