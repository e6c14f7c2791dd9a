package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the activate step's panel: the lock heading, the explanation,
// the error banner and the activate button.
@Composable
private fun ActivateStepContent(
    panelScope: ColumnScope,
    scope: CoroutineScope,
    service: CommerceAgentService,
    onActivated: (Boolean) -> Unit,
    errorState: MutableState<String?>,
    activatingState: MutableState<Boolean>,
) {
    // Both states belong to the caller, so writes here are visible to it and outlive
    // recompositions of this function.
    var error by errorState
    var activating by activatingState
    panelScope.run {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.accent,
                )
                Text(
                    "Step 1 · Activate, safely",
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                )
            }
            Text(
                "We'll create a scoped key for your agent and a starter policy that's OFF by " +
                    "default. The agent gets read access plus the ability to work the order " +
                    "queue — and nothing more. It cannot refund, reprice, or issue coupons " +
                    "until you explicitly allow it.",
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
            )
            PanelCard(padding = PaddingValues(AiSpacing.md)) {
                Text("Propose, never execute", style = AiTheme.type.bodyMedium, color = AiTheme.colors.textPrimary)
                Spacer(Modifier.height(2.dp))
                Text(
                    "It drafts, prioritizes and flags orders. Handoffs, refunds and status " +
                        "changes stay behind your key.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
            // Dismissing the banner clears the shared error state; pressing the button also clears
            // it before each new attempt.
            error?.let { ErrorBanner(it, onDismiss = { error = null }, status = AiStatus.Danger) }

            // Disabled while activating, so a second tap cannot launch another activate call
            // alongside the first.
            PrimaryButton(
                "Activate my agent",
                onClick = {
                    activating = true
                    error = null
                    scope.launch {
                        try {
                            service.activate()
                            // Reached only when activate() returns without throwing; the caller is
                            // never told false from here.
                            onActivated(true)
                        } catch (e: Exception) {
                            // A failure whose message is null leaves error null, so no banner
                            // appears for it.
                            error = e.message
                        } finally {
                            // Runs after success, failure or cancellation, so the button never
                            // stays disabled once the call ends.
                            activating = false
                        }
                    }
                },
                enabled = !activating,
                loading = activating,
            )
        }
    }
}
