package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.commerce.AgentTrigger
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusBadge
import com.seldaro.ai.ui.theme.AiSpacing
import kotlin.Result
import kotlin.Unit
import kotlinx.coroutines.launch

/**
 * Lists the store's agent triggers, each with an active toggle and a
 * "Run now" action.
 */
@Composable
private fun TriggersTab(service: CommerceAgentService) {
    val state by service.state.collectAsState()
    var error by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // One banner serves every row; a later failure from any trigger replaces the message
        // shown.
        error?.let {
            ErrorBanner(
                message = it,
                onDismiss = { error = null },
                status = AiStatus.Warning,
            )
            Spacer(Modifier.height(AiSpacing.md))
        }
        when {
            // The spinner shows only while nothing is listed yet, so a reload with triggers
            // already present keeps the current list on screen.
            state.loadingTriggers && state.triggers.isEmpty() ->
                LoadingState(message = "Loading triggers…")

            state.triggers.isEmpty() ->
                EmptyStateView(
                    title = "No triggers configured",
                    description = "Triggers run an agent when something happens in your " +
                        "store — for example, when an order is placed. None are set " +
                        "up yet.",
                    icon = Icons.Default.Bolt,
                )

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // Keying rows by trigger id keeps each row's remembered busy, firing and dialog
                // state attached to its trigger when the list reorders or changes.
                items(state.triggers, key = { it.id }) { trigger ->
                    TriggerRow(
                        trigger = trigger,
                        onToggle = { active -> service.toggleTrigger(trigger.id, active) },
                        onFire = { service.fireTrigger(trigger.id) },
                        onError = { error = it },
                    )
                }
            }
        }
    }
}

/**
 * A trigger card. The "Run now" tap opens a confirmation dialog before
 * the trigger is fired.
 */
@Composable
private fun TriggerRow(
    trigger: AgentTrigger,
    onToggle: suspend (Boolean) -> Result<Unit>,
    onFire: suspend () -> Result<Unit>,
    onError: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var firing by remember { mutableStateOf(false) }
    var confirmRun by remember { mutableStateOf(false) }
    // The card's controls stay disabled while a toggle or a run is in flight.
    val locked = busy || firing
    PanelCard(padding = PaddingValues(AiSpacing.lg)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            StatusBadge(
                status = if (trigger.isActive) AiStatus.Success else AiStatus.Pending,
                label = if (trigger.isActive) "ACTIVE" else "PAUSED",
            )
            Text(
                trigger.name, modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // The checked value always comes from the trigger itself, not the tapped value, so the
            // switch flips only once the service's state changes.
            Switch(
                checked = trigger.isActive,
                enabled = !locked,
                onCheckedChange = { next ->
                    busy = true
                    scope.launch {
                        // busy is cleared after success and failure alike, so a failed toggle
                        // unlocks the card again with the switch left where the state says.
                        onToggle(next)
                            .onFailure { onError(it.message ?: "Toggle failed.") }
                        busy = false
                    }
                },
            )
        }
        Spacer(Modifier.height(AiSpacing.sm))
        // For example, interval 2 "hours", remaining 3 and an empty lastRuntime read "Every 2
        // hours · remaining 3 · never run".
        Text(
            "Every ${trigger.intervalNumber} ${trigger.intervalType} · " +
                "remaining ${trigger.remaining} · " +
                if (trigger.lastRuntime.isNotEmpty()) "last ${trigger.lastRuntime}"
                else "never run",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(AiSpacing.sm))
        // An empty prompt drops both the text and its spacer, so the action row sits right under
        // the schedule line.
        if (trigger.prompt.isNotEmpty()) {
            Text(
                trigger.prompt, style = MaterialTheme.typography.bodyMedium,
                maxLines = 4, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(AiSpacing.md))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            Text(
                "Skill: ${trigger.skillId}", modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This button only asks for confirmation; the trigger fires from the dialog's confirm
            // button.
            OutlinedButton(
                enabled = !locked,
                onClick = { confirmRun = true },
            ) {
                // The icon has no content description because the "Run now" label beside it
                // already names the action.
                Icon(Icons.Default.PlayArrow, contentDescription = null, Modifier.size(14.dp))
                Spacer(Modifier.size(AiSpacing.xs))
                Text("Run now", maxLines = 1)
            }
        }
    }
    if (confirmRun) {
        // While a run is in flight, outside taps and Cancel are ignored, so the dialog stays open
        // until the fire call returns.
        AlertDialog(
            onDismissRequest = { if (!firing) confirmRun = false },
            confirmButton = {
                TextButton(
                    enabled = !firing,
                    onClick = {
                        firing = true
                        scope.launch {
                            onFire()
                                .onFailure { onError(it.message ?: "Run failed.") }
                            // The dialog closes after the run whether it succeeded or failed; a
                            // failure surfaces in the screen's banner instead.
                            firing = false
                            confirmRun = false
                        }
                    },
                ) {
                    Text(if (firing) "Running…" else "Run now")
                }
            },
            dismissButton = {
                TextButton(enabled = !firing, onClick = { confirmRun = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Run this trigger now?") },
            text = { Text("The trigger's agent will run right away against your store.") },
        )
    }
}
