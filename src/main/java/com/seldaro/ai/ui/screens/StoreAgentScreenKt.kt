package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.seldaro.ai.commerce.ActivationStep
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.ProvisionResult
import com.seldaro.ai.ui.components.AiButton
import com.seldaro.ai.ui.components.AiButtonStyle
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing

// Numbered pills for the activation steps: done steps show success, the current one info.
@Composable
private fun StepRail(current: ActivationStep) {
    val steps = listOf(
        ActivationStep.Activate to "Activate",
        ActivationStep.Preview to "Preview",
        ActivationStep.TurnOn to "Turn on",
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        steps.forEachIndexed { index, (s, label) ->
            val status = when {
                current == s -> AiStatus.Info
                // Relies on ActivationStep declaration order. Every step declared before the
                // current one counts as done, so reordering the enum changes which pills show
                // success.
                current.ordinal > s.ordinal -> AiStatus.Success
                else -> AiStatus.Neutral
            }
            // The number comes from the position in this list, not the enum ordinal. Preview,
            // second here, shows "2. Preview".
            StatusPill("${index + 1}. $label", status = status)
        }
    }
}

@Composable
private fun ActivateStep(
    service: CommerceAgentService,
    onActivated: (ProvisionResult) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Kept across recompositions. While true, the button is disabled and both the hint and the
    // button label switch to progress wording.
    var working by remember { mutableStateOf(false) }
    // Null means nothing is shown. Any message adds a line prefixed "Activation failed:".
    var error by remember { mutableStateOf<String?>(null) }

    PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
        Text("No-code commerce agent · four steps m automated", style = MaterialTheme.typography.titleSmall)
        Text(
            text = if (working) "Provisioning your agent…" else "Tap activate to provision a store, build your agent, and start the queues.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (error != null) Text("Activation failed: $error", color = MaterialTheme.colorScheme.error)
        AiButton(
            onClick = {},
            label = if (working) "Working…" else "Activate agent",
            enabled = !working,
            style = AiButtonStyle.Primary,
        )
    }
}
