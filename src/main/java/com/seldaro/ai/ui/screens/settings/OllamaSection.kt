/*
 * Two Compose settings pieces for a local Ollama setup: an install card, and a collapsible
 * provider block that manages models. Both look up OllamaInstallation from Koin's default context
 * and redraw from its state flow. The card collects state and lastMessage, calls refresh once when
 * it appears, and offers install or start actions depending on the state. The block keeps its own
 * remembered UI state (expanded flag, loaded models, pull input and progress, the model awaiting
 * delete). It calls the passed OllamaProvider from a composition-bound coroutine scope, and
 * re-reads loaded models only on expand, on Refresh, after a pull and after a delete.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.OllamaInstallation
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.ai.OllamaState
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusDot
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.koin.mp.KoinPlatformTools

/**
 * "Install Ollama" card for the Settings screen. Consumes [OllamaInstallation] from Koin.
 */
@Composable
fun OllamaInstallCard(modifier: Modifier = Modifier) {
    // The Koin lookup is remembered, so it runs once while the card stays composed. Any failure,
    // such as no registered binding, becomes null through runCatching, and the early return then
    // leaves the card with no content at all.
    val installation = remember { runCatching { KoinPlatformTools.defaultContext().get().get<OllamaInstallation>() }.getOrNull() } ?: return
    val state by installation.state.collectAsState()
    val message by installation.lastMessage.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so refresh runs once when the card enters composition and not on every
    // recomposition. Until it updates the flow, the heading shows whatever state the flow already
    // holds.
    LaunchedEffect(Unit) { installation.refresh() }

    PanelCard(modifier.fillMaxWidth(), contentPadding = PaddingValues(AiSpacing.md)) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                Icon(
                    imageVector = Icons.Default.Computer,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AiPalette.provider("ollama"),
                )
                Text(
                    text = when (state) {
                        OllamaState.UNKNOWN -> "Checking Ollama…"
                        OllamaState.NOT_INSTALLED -> "Ollama is not installed"
                        OllamaState.INSTALLED_NOT_RUNNING -> "Ollama installed — daemon not running"
                        OllamaState.RUNNING -> "Ollama running"
                    },
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                if (state == OllamaState.RUNNING) {
                    StatusPill("Running", AiStatus.Success, pulse = true)
                }
            }
            // Only the two states that need user action get a caption and a button. UNKNOWN and
            // RUNNING fall through to no extra content.
            when (state) {
                OllamaState.NOT_INSTALLED -> {
                    Text(
                        text = "Seldaro AI uses Ollama for local model chat + pulls. Install it once and every Ollama model becomes available to the agent.",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                    PrimaryButton(
                        text = "Install Ollama",
                        onClick = { scope.launch { installation.install() } },
                        icon = Icons.Default.Download,
                    )
                }
                OllamaState.INSTALLED_NOT_RUNNING -> {
                    Text(
                        text = "Ollama is installed but the daemon isn't responding on port 11434. Start it once and Seldaro AI will reconnect automatically.",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                    PrimaryButton(
                        text = "Start Ollama",
                        onClick = { scope.launch { OllamaInstallCardStartDaemon(installation) } },
                        icon = Icons.Default.PlayArrow,
                    )
                }
                else -> Unit
            }
            // A null lastMessage hides this line entirely. Any non-null value is shown as-is under
            // the actions.
            message?.let {
                Text(
                    text = it,
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textTertiary,
                )
            }
        }
    }
}

/**
 * Ollama provider block for Settings. Shows install status, running models,
 * and allows deleting or pulling models.
 */
@Composable
fun OllamaProviderBlock(provider: OllamaProvider?) {
    val scope = rememberCoroutineScope()
    // Expansion decides both whether the details column is drawn and whether opening it triggers a
    // re-read of loaded models.
    var expanded by remember { mutableStateOf(false) }
    var runningModels by remember { mutableStateOf<List<AIModel>>(emptyList()) }
    var pullModelName by remember { mutableStateOf("") }
    var pullStatus by remember { mutableStateOf<String?>(null) }
    var pullResult by remember { mutableStateOf<String?>(null) }
    // isPulling disables the name field and the Pull button and drives the button's loading look,
    // so only one pull is started from this block at a time.
    var isPulling by remember { mutableStateOf(false) }
    // A non-null value opens the delete confirmation dialog for that model. Dismiss, Cancel and
    // Delete all set it back to null.
    var pendingUnload by remember { mutableStateOf<AIModel?>(null) }

    // Same lookup as the install card, but with no early return. The block still renders without
    // an installation, just without a live status.
    val installation = remember { runCatching { KoinPlatformTools.defaultContext().get().get<OllamaInstallation>() }.getOrNull() }
    // Keyed on installation so the fallback flow is not rebuilt on each recomposition. The
    // fallback stays UNKNOWN, so no status pill is shown when no installation was found.
    val installState = remember(installation) { installation?.state ?: MutableStateFlow(OllamaState.UNKNOWN) }
        .collectAsState()

    // Does nothing without a provider. Any exception is turned into an empty list, so a failed
    // listing shows the same "No models currently loaded" text as a real empty result.
    fun refreshRunning() {
        if (provider == null) return
        scope.launch {
            runningModels = try {
                provider.listRunningModels()
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .seldaroPress(onClick = {
                expanded = !expanded; if (expanded) refreshRunning()
            })
            .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        Icon(
            imageVector = Icons.Default.Computer,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = AiPalette.provider("ollama"),
        )
        Column(modifier = Modifier.weight(1f)) {
            Text("Ollama (Local)", style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            Text(
                "Uses Ollama running locally. No API key needed.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
        // UNKNOWN draws nothing, so the row shows no pill while the state is still being checked
        // or when no installation exists.
        when (installState.value) {
            OllamaState.RUNNING -> StatusPill("Running", AiStatus.Success, pulse = true)
            OllamaState.INSTALLED_NOT_RUNNING -> StatusPill("Offline", AiStatus.Warning)
            OllamaState.NOT_INSTALLED -> StatusPill("Not installed", AiStatus.Neutral)
            OllamaState.UNKNOWN -> Unit
        }
        Icon(
            imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = if (expanded) "Collapse" else "Expand",
            modifier = Modifier.size(20.dp),
            tint = AiTheme.colors.textSecondary,
        )
    }
    if (expanded) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AiSpacing.lg)
                .padding(bottom = AiSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            SectionLabel("Loaded Models")
            // An empty list also covers the moment before the first listing returns and any failed
            // listing.
            if (runningModels.isEmpty()) {
                Text("No models currently loaded in memory.", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            } else {
                runningModels.forEach { model ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    ) {
                        Icon(Icons.Default.Memory, contentDescription = "Loaded in memory", modifier = Modifier.size(16.dp), tint = AiTheme.colors.success.fg)
                        // displayName is preferred when present. Otherwise the raw model name is
                        // shown, and the same fallback is used in the delete label and dialog
                        // title.
                        Text(model.displayName ?: model.name, style = AiTheme.type.body, color = AiTheme.colors.textPrimary, modifier = Modifier.weight(1f))
                        // The tap only stages the model for confirmation; nothing is deleted until
                        // the dialog's Delete button is pressed.
                        IconButton(onClick = { if (provider != null) pendingUnload = model }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete ${model.displayName ?: model.name}", modifier = Modifier.size(16.dp), tint = AiTheme.colors.danger.fg)
                        }
                    }
                }
            }
            GhostButton(
                text = "Refresh",
                onClick = { refreshRunning() },
                icon = Icons.Default.Refresh,
                size = AiButtonSize.Compact,
            )
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            SectionLabel("Pull Model")
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // Disabled while a pull runs, so the name cannot change under an in-flight
                // request.
                OutlinedTextField(
                    value = pullModelName, onValueChange = { pullModelName = it },
                    modifier = Modifier.weight(1f), singleLine = true,
                    textStyle = AiTheme.type.body, enabled = !isPulling,
                    placeholder = { Text("Model name") },
                )
                SecondaryButton(
                    text = "Pull",
                    onClick = {
                        val name = pullModelName.trim()
                        if (name.isNotEmpty() && provider != null && !isPulling) {
                            // The old result is cleared and a placeholder status is shown before
                            // the first progress line arrives, so the progress row appears at
                            // once.
                            isPulling = true; pullResult = null; pullStatus = "Starting…"
                            scope.launch {
                                try {
                                    // pullModel suspends until the pull completes or throws,
                                    // reporting each progress line as it goes.
                                    val ok = provider.pullModel(name) { pullStatus = it }
                                    // A success must keep the "Pulled" prefix, because the result
                                    // colour below is chosen by that prefix.
                                    pullResult = if (ok) "Pulled $name" else "Pull failed for $name"
                                } catch (e: Exception) {
                                    // Exceptions take the same "Pull failed" prefix path, so they
                                    // render in the danger colour below.
                                    pullResult = "Pull failed: ${e.message}"
                                }
                                // Runs after both success and failure, re-enabling input and
                                // hiding the progress row. The listing refresh then picks up
                                // whatever the pull changed.
                                isPulling = false; pullStatus = null
                                refreshRunning()
                            }
                        }
                    },
                    enabled = pullModelName.trim().isNotEmpty() && !isPulling,
                    loading = isPulling,
                )
            }
            // Visible only while pullStatus is non-null, which in this block means from the Pull
            // tap until the pull coroutine finishes.
            pullStatus?.let {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    StatusDot(AiStatus.Info, pulse = true)
                    Text(it, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                }
            }
            pullResult?.let {
                // Every non-"Pulled" text is red. For example, "Pull failed for x" and "Delete
                // failed for x", which the delete flow also writes here, both take the danger
                // colour.
                Text(it, style = AiTheme.type.caption, color = if (it.startsWith("Pulled")) AiTheme.colors.success.fg else AiTheme.colors.danger.fg)
            }
        }
    }

    // Confirm before deleting a model.
    pendingUnload?.let { model ->
        val label = model.displayName ?: model.name
        // Drawn on every recomposition while pendingUnload is set. Clearing it first in the Delete
        // handler closes the dialog before the delete coroutine starts, so the user does not wait
        // on the network call.
        AlertDialog(
            onDismissRequest = { pendingUnload = null },
            title = { Text("Delete $label?", style = AiTheme.type.title) },
            text = { Text("This removes the model from Ollama.") },
            confirmButton = {
                DangerButton(
                    text = "Delete",
                    icon = Icons.Default.Delete,
                    onClick = {
                        pendingUnload = null
                        if (provider != null) scope.launch {
                            // A failed delete is reported below the pull section. The list is
                            // re-read either way, and a failed re-read empties it.
                            if (!runCatching { provider.deleteModel(model.name) }.getOrDefault(false)) pullResult = "Delete failed for $label"
                            runningModels = runCatching { provider.listRunningModels() }.getOrDefault(emptyList())
                        }
                    },
                )
            },
            dismissButton = { GhostButton(text = "Cancel", onClick = { pendingUnload = null }) },
        )
    }
}
