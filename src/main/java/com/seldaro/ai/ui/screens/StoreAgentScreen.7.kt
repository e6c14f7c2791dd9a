package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.commerce.AgentTrigger
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Composable content of the "Turn on" step: the heading, the explanation, the starter trigger
// details, the error banner and the enable button.
@Composable
private fun ColumnScope.TurnOnStepContent(
    trigger: AgentTrigger?,
    scope: CoroutineScope,
    service: CommerceAgentService,
    errorState: MutableState<String?>,
    runningState: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // The content description is null because the heading text beside the icon carries the
            // meaning.
            Icon(Icons.Default.PlayArrow, null, tint = AiTheme.colors.accent, modifier = Modifier.size(16.dp))
            Text("Step 3 · Turn it on", color = AiTheme.colors.textPrimary, style = AiTheme.type.heading)
        }
        // With no trigger, no button is rendered, so nothing can be enabled from this step.
        if (trigger == null) {
            Text(
                "We couldn't find a starter trigger to enable. Open the Triggers tab to configure one — your agent stays off until a trigger is enabled.",
                color = AiTheme.colors.textSecondary, style = AiTheme.type.body,
            )
        } else {
            Text(
                "Enable the starter trigger and your agent begins working — within the limits you'll set in Policy. You can pause it anytime from Triggers, and every action lands in Activity where you can revert what's reversible.",
                color = AiTheme.colors.textSecondary, style = AiTheme.type.body,
            )
            PanelCard(contentPadding = PaddingValues(AiSpacing.md)) {
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    Text(eventTitle(trigger.event), color = AiTheme.colors.textPrimary, style = AiTheme.type.bodyStrong)
                    // A blank agentId hides the "Runs" line entirely.
                    if (trigger.agentId.isNotBlank()) {
                        Text("Runs ${trigger.agentId}", color = AiTheme.colors.textTertiary, style = AiTheme.type.caption)
                    }
                }
            }
            // The banner appears only while an error is stored. Dismissing it clears the error,
            // and so does pressing the button again.
            errorState.value?.let {
                ErrorBanner(message = it, onDismiss = { errorState.value = null }, status = AiStatus.Danger)
            }
            // While runningState is true, the button is disabled and shows loading, so a second
            // tap cannot start another launch until the current one finishes.
            PrimaryButton(
                text = "Turn on my agent",
                onClick = {
                    runningState.value = true
                    errorState.value = null
                    scope.launch {
                        // Both outcomes set runningState back to false, so the button becomes
                        // usable again after success or failure. A failure with no exception
                        // message falls back to a fixed text.
                        runCatching {
                            val id = trigger.id
                            // The copy keeps every other field of the trigger and only sets
                            // enabled to true. It is saved under the trigger's own id.
                            service.setTrigger(id, trigger.copy(enabled = true))
                        }.fold(
                            onSuccess = { runningState.value = false },
                            onFailure = { t -> errorState.value = (t.message ?: "The agent could not be turned on."); runningState.value = false },
                        )
                    }
                },
                enabled = !runningState.value,
                loading = runningState.value,
            )
        }
    }
}
