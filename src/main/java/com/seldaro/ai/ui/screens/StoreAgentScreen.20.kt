package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.commerce.AgentTrigger
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch

// One event trigger: title, description, status and agent id, with an enable switch
// and a test-fire button that asks for confirmation before firing.
@Composable
private fun TriggerRow(
    trigger: AgentTrigger,
    busy: Boolean,
    onToggle: suspend (Boolean) -> Unit,
    onFire: suspend () -> Unit,
    onMessage: (String) -> Unit,
) {
    // Coroutines launched here belong to this row's composition and are cancelled if the row
    // leaves it.
    val scope = rememberCoroutineScope()
    var toggling by remember { mutableStateOf(false) }
    var firing by remember { mutableStateOf(false) }
    // Test fire only sets this flag to open the confirmation dialog. Nothing fires until "Fire
    // now" is pressed.
    var fired by remember { mutableStateOf(false) }
    PanelCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                Text(eventTitle(trigger.event), color = AiTheme.colors.textPrimary, style = AiTheme.type.heading)
                // With no description and a blank agentId this reads "Runs an agent on this
                // event."
                Text(
                    trigger.description ?: "Runs ${trigger.agentId.ifBlank { "an agent" }} on this event.",
                    color = AiTheme.colors.textSecondary, style = AiTheme.type.caption,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    StatusPill(
                        if (trigger.enabled) "enabled" else "disabled",
                        if (trigger.enabled) AiStatus.Success else AiStatus.Neutral,
                    )
                    if (trigger.agentId.isNotBlank()) Text(trigger.agentId, color = AiTheme.colors.textTertiary, style = AiTheme.type.codeSmall)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm), horizontalAlignment = Alignment.End) {
                // The switch shows trigger.enabled, not local state, so it only moves once the
                // caller supplies an updated trigger.
                Switch(
                    checked = trigger.enabled,
                    enabled = !busy,
                    onCheckedChange = { checked ->
                        toggling = true
                        scope.launch {
                            // A throwing onToggle becomes a message instead of an uncaught error
                            // in the row's scope.
                            val result = runCatching { onToggle(checked) }
                            // This is cleared before the outcome is reported, so it resets on
                            // success and on failure alike.
                            toggling = false
                            result
                                .onSuccess { onMessage(if (checked) "Trigger enabled" else "Trigger disabled") }
                                .onFailure { e -> onMessage(e.message ?: "Could not update trigger") }
                        }
                    },
                )
                GhostButton(
                    text = "Test fire",
                    onClick = {
                        fired = true
                    },
                    enabled = !busy, size = AiButtonSize.Compact,
                )
            }
        }
    }
    if (fired) {
        // Dismissing closes the dialog but does not cancel a fire already launched. "Fire now" is
        // disabled while firing, so it cannot start twice.
        AlertDialog(
            onDismissRequest = { fired = false },
            confirmButton = {
                PrimaryButton(
                    text = "Fire now",
                    onClick = {
                        firing = true
                        scope.launch {
                            runCatching { onFire() }
                                .onSuccess { onMessage("Triggered agent execution") }
                                .onFailure { e -> onMessage(e.message ?: "Could not fire trigger") }
                            // Both flags reset after either outcome, which closes the dialog.
                            firing = false
                            fired = false
                        }
                    },
                    enabled = !firing, loading = firing,
                )
            },
        )
    }
}
