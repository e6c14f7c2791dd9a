package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.commerce.ActivationStep
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.ProvisionResult
import com.seldaro.ai.commerce.resolveActivationStep
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** First-run activation: starts at Activate, then resolveActivationStep routes through
 * Preview → TurnOn → Done from the agent state and the locally chosen step. */
@Composable
private fun ActivationOnboarding(service: CommerceAgentService) {
    val state by service.state.collectAsState()
    // Each new service state recomposes this screen and re-runs the step resolution below.
    var step by remember { mutableStateOf(ActivationStep.Activate) }
    // Routing from the agent state combined with the locally chosen step.
    val resolved = resolveActivationStep(state.isProvisioned, state.isAgentOn, step)
    // Null until ActivateStep reports back. If the agent state resolves past Activate without that
    // callback, Preview and TurnOn receive null.
    var result by remember { mutableStateOf<ProvisionResult?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PanelCard(padding = PaddingValues(AiSpacing.xl)) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    Icon(Icons.Filled.Store, null, Modifier.size(20.dp), tint = AiTheme.colors.accent)
                    Text("Put your store agent to work", style = AiTheme.type.title, color = AiTheme.colors.textPrimary)
                }
                Text(
                    "Three steps. Your agent starts read-only and safe — it can never move money until you set the limits and turn it on. You'll preview exactly what it would do on your real store before anything happens.",
                    style = AiTheme.type.body, color = AiTheme.colors.textSecondary,
                )
                // Takes resolved so the rail always matches the step shown below.
                StepRail(resolved)
            }
        }
        when (resolved) {
            // The result and the next step are set in the same callback, so PreviewStep first
            // renders with that result in hand.
            ActivationStep.Activate -> ActivateStep(service) { result = it; step = ActivationStep.Preview }
            ActivationStep.Preview -> PreviewStep(service, result) { step = ActivationStep.TurnOn }
            // No callback here. Step is never set to Done locally, so Done comes only from
            // resolveActivationStep.
            ActivationStep.TurnOn -> TurnOnStep(service, result)
            // Done: nothing to render here.
            ActivationStep.Done -> {}
        }
        Spacer(Modifier.height(AiSpacing.xl))
    }
}
