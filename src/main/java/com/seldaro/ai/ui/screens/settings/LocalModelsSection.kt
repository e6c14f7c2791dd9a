/*
 * Settings panels for on-device models: a registry-backed list with per-model download and
 * removal, an auto-download mode picker, a per-task specialist coverage card, and a fallback card
 * for platforms without local model support. LocalModelsSection keeps the fetched registry, the
 * installed list and a map of per-model download states keyed by model id, and passes each model's
 * slice of that state down to LocalModelRow. A download collects the manager's progress flow into
 * that map, then clears the entry unless it ended in an error, and reloads both lists. The
 * auto-download and coverage panels read their state from Koin-provided objects and recompose when
 * those flows emit.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.LocalSpecialistRouter
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.AutoDownloadMode
import com.seldaro.ai.engine.LocalModelInfo
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.engine.ModelDownloadState
import com.seldaro.ai.engine.ModelEntry
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.models.CuratedLicenseGateHost
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.SettingsViewModel
import com.seldaro.ui.component.premium.seldaroPress
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Discover → Install → Use UI for on-device specialist models. Hits
 * [LocalModelManager.availableModels] to fetch the registry, renders
 * each model as a row, and forwards Download / Remove clicks back to
 * the manager.
 */
@Composable
fun LocalModelsSection(manager: LocalModelManager, modifier: Modifier = Modifier) {
    // Runs the refresh, download and remove coroutines started from click handlers; this scope is
    // cancelled when the section leaves composition, and so is any download still collecting.
    val scope = rememberCoroutineScope()
    // Starts as true so the first frame shows the loading state before the LaunchedEffect's first
    // refresh has run.
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var remote by remember { mutableStateOf<List<ModelEntry>>(emptyList()) }
    var installed by remember { mutableStateOf<List<LocalModelInfo>>(emptyList()) }
    // Download state per model id. A missing key means the row is idle. After a download finishes,
    // an entry survives only as an Error, so its row can keep showing the message and a Retry
    // button. Because this is a snapshot state map, each write recomposes the affected row.
    val downloadStates = remember { mutableStateMapOf<String, ModelDownloadState>() }

    // Loads the registry first and then the installed list, one after the other. If
    // availableModels throws, installed keeps its previous value. The error falls back to a
    // generic text when the exception has no message. The finally block clears loading on every
    // path, so the spinner never sticks.
    suspend fun refresh() {
        loading = true
        loadError = null
        try {
            remote = manager.availableModels()
            installed = manager.installedModels()
            // An empty registry raises no exception but is still reported as a load error, so the
            // user gets the banner with a retry instead of a silent empty list.
            if (remote.isEmpty()) loadError = "Couldn't reach the model registry. Check your connection."
        } catch (e: Exception) {
            loadError = e.message ?: "Failed to load models"
        } finally {
            loading = false
        }
    }

    // A Unit key means the initial load runs once each time this section enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { refresh() }

    // Cache the installed id set; rebuilt only when the installed list changes.
    val installedIds = remember(installed) { installed.map { it.id }.toSet() }

    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = "Local inference models",
        titleTrailing = {
            GhostButton(
                text = "Refresh",
                onClick = { scope.launch { refresh() } },
                icon = Icons.Filled.Refresh,
                size = AiButtonSize.Compact,
            )
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(
                    text = "Downloaded once, used offline. Your code never leaves this machine.",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.caption,
                )

                // Branch order sets precedence: loading hides any error, and an error hides the
                // list.
                when {
                    loading -> LoadingState(label = "Fetching model manifest…")
                    // The branch condition has just checked this value, but a delegated var is not
                    // smart-cast, so `!!` is needed to pass it as non-null.
                    loadError != null -> ErrorBanner(
                        message = loadError!!,
                        onRetry = { scope.launch { refresh() } },
                    )
                    remote.isEmpty() && installed.isEmpty() -> {
                        Text(
                            text = "No models available yet.",
                            color = AiTheme.colors.textSecondary,
                            style = AiTheme.type.caption,
                        )
                    }
                    else -> {
                        HorizontalDivider(color = AiTheme.colors.borderSubtle)
                        // Rows come only from the registry list. A model that is installed but
                        // missing from the registry gets no row here. installedIds only marks
                        // which registry rows are already present.
                        for (entry in remote) {
                            val isInstalled = entry.id in installedIds
                            val state = downloadStates[entry.id]
                            LocalModelRow(
                                entry = entry,
                                installed = isInstalled,
                                state = state,
                                onDownload = {
                                    downloadStates[entry.id] = ModelDownloadState.Checking
                                    scope.launch {
                                        // collect suspends until the download flow completes, and
                                        // each emitted state overwrites this model's entry. Before
                                        // the first emission, the row already shows the Checking
                                        // state that the click handler set synchronously.
                                        manager.download(entry.id).collect { downloadStates[entry.id] = it }
                                        // A final Error is kept so the row shows the message and
                                        // offers Retry. Any other final state is dropped, so the
                                        // row falls back to Installed or Download based on the
                                        // refreshed list.
                                        if (downloadStates[entry.id] !is ModelDownloadState.Error) {
                                            downloadStates.remove(entry.id)
                                        }
                                        // The refresh rebuilds installedIds, which is what flips
                                        // the row to Installed after a successful download.
                                        refresh()
                                    }
                                },
                                onRemove = {
                                    scope.launch {
                                        // Clears any leftover error entry after removal, so the
                                        // refreshed row shows a plain Download button.
                                        manager.remove(entry.id)
                                        downloadStates.remove(entry.id)
                                        refresh()
                                    }
                                },
                            )
                            HorizontalDivider(color = AiTheme.colors.borderSubtle)
                        }
                    }
                }
            }
        },
    )
}

@Composable
fun LocalModelRow(
    entry: ModelEntry,
    installed: Boolean,
    state: ModelDownloadState?,
    onDownload: () -> Unit,
    onRemove: () -> Unit,
) {
    // Size uses binary units and truncates to one decimal instead of rounding. For example,
    // 3,865,470,566 bytes is 3.6 GiB; ×10 gives 36, shown as "3.6 GB". A size of 1.99 GiB shows as
    // "1.9 GB". Below 1 GiB, integer division gives whole megabytes: 524,288,000 bytes shows as
    // "500 MB".
    val gb = entry.sizeBytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
    val sizeLabel = if (gb >= 1.0) "${(gb * 10).toLong() / 10}.${((gb * 10).toLong() % 10)} GB"
                    else "${entry.sizeBytes / 1024 / 1024} MB"

    // The row is driven only by its state argument: null means idle. Downloading shows progress,
    // and the three states without a percentage count as busy.
    val isDownloading = state is ModelDownloadState.Downloading
    val isExtracting = state is ModelDownloadState.Extracting
    val isBusy = isExtracting || state is ModelDownloadState.Verifying || state is ModelDownloadState.Checking
    val isError = state is ModelDownloadState.Error

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AiSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = entry.id,
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.bodyStrong,
                )
                // The Installed pill appears only when no download state is attached. An error
                // left over on an installed model hides the pill and shows the error instead.
                if (installed && state == null) {
                    StatusPill(text = "Installed", status = AiStatus.Success)
                }
            }
            Text(
                text = "v${entry.version} · $sizeLabel · RAM ≥ ${entry.minRamGB} GB",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
            // Within this branch, state is smart-cast to Downloading through the isDownloading
            // check.
            if (isDownloading) {
                // Progress is clamped to 0..1 for the bar only. The percentage text below uses the
                // raw value.
                LinearProgressIndicator(
                    progress = { state.progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = AiTheme.colors.accent,
                    trackColor = AiTheme.colors.panelAlt,
                )
                // Example: progress 0.425 with 1,048,576,000 of 2,097,152,000 bytes shows "42% ·
                // 1000 / 2000 MB". Both the percent and the MB figures are truncated.
                Text(
                    text = "${(state.progress * 100).toInt()}% · ${state.downloadedBytes / 1024 / 1024} / ${state.totalBytes / 1024 / 1024} MB",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.codeSmall,
                )
            } else if (isBusy) {
                // In-flight states without a percentage: extract,
                // verify, or pre-flight check.
                val label = when {
                    isExtracting -> "Extracting archive…"
                    state is ModelDownloadState.Verifying -> "Verifying checksum…"
                    else -> "Preparing download…"
                }
                Text(
                    text = label,
                    color = AiTheme.colors.info.fg,
                    style = AiTheme.type.caption,
                )
            } else if (isError) {
                Text(
                    text = state.message,
                    color = AiTheme.colors.danger.fg,
                    style = AiTheme.type.caption,
                )
            }
        }
        // Installed and idle shows Remove. Not installed, or installed with an error, shows
        // Download or Retry. While downloading or busy, no button is shown, so a second download
        // of the same model cannot be started from this row.
        if (installed && state == null) {
            GhostButton(
                text = "Remove",
                onClick = onRemove,
                icon = Icons.Filled.DeleteOutline,
                size = AiButtonSize.Compact,
            )
        } else if (!isDownloading && !isBusy) {
            SecondaryButton(
                text = if (isError) "Retry" else "Download",
                onClick = onDownload,
                icon = Icons.Filled.Download,
                size = AiButtonSize.Compact,
            )
        }
    }
}

/**
 * Auto-download mode picker. Three radio rows: Off / Tiny Stack only /
 * Tiny Stack + on-demand, rendered from [SettingsViewModel.autoDownloadMode].
 */
@Composable
fun AutoDownloadModeSection(modifier: Modifier = Modifier) {
    // The ViewModel comes from Koin. collectAsState recomposes the radios whenever the stored mode
    // changes.
    val model: SettingsViewModel = koinViewModel()
    val autoMode by model.autoDownloadMode.collectAsState()

    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = "Auto-download",
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm - 2.dp)) {
                Text(
                    text = "Choose how aggressively Lumora pulls on-device specialists.",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.caption,
                )
                // Each option is selected when it matches the collected mode. A click only calls
                // setAutoDownloadMode; the radio moves once the flow emits the new value.
                AutoDownloadOptionRow(
                    selected = autoMode == AutoDownloadMode.OFF,
                    label = "Off — never download without an explicit click",
                    onClick = { model.setAutoDownloadMode(AutoDownloadMode.OFF) },
                )
                AutoDownloadOptionRow(
                    selected = autoMode == AutoDownloadMode.TINY_STACK_ONLY,
                    label = "Tiny Stack only — pull the 5 default specialists on first launch (~3.6 GB)",
                    onClick = { model.setAutoDownloadMode(AutoDownloadMode.TINY_STACK_ONLY) },
                )
                AutoDownloadOptionRow(
                    selected = autoMode == AutoDownloadMode.ON_DEMAND,
                    label = "Tiny Stack + on-demand — also prompt to install missing specialists as needed",
                    onClick = { model.setAutoDownloadMode(AutoDownloadMode.ON_DEMAND) },
                )
            }
        },
    )
}

@Composable
private fun AutoDownloadOptionRow(
    selected: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    // Both the whole-row press modifier and the RadioButton call the same onClick, so tapping the
    // label or the radio has the same effect.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .seldaroPress(onClick = onClick)
            .padding(vertical = AiSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(
            text = label,
            color = AiTheme.colors.textPrimary,
            style = AiTheme.type.body,
        )
    }
}

/**
 * Specialist coverage panel. Reads [LocalSpecialistRouter.coverage] for
 * "task → installed?" and shows one row per `ModelTask` class with an
 * Install button if missing. Catalog-resolved "recommended" lets the user
 * fill a gap with one click.
 */
@Composable
fun SpecialistCoverageCard(modifier: Modifier = Modifier) {
    val router: LocalSpecialistRouter = koinInject()
    val controller: ModelDownloadController = koinInject()
    // On unsupported platforms the card returns before composing anything, including the license
    // gate host, so the card is absent rather than disabled.
    if (!controller.isSupported) return
    // Hosts the curated-set license acceptance gate.
    CuratedLicenseGateHost(controller = controller)
    // The installed set comes from the download controller, not from LocalModelManager. Coverage
    // follows what this controller reports.
    val installed by controller.installed.collectAsState()
    // router.coverage() takes no arguments, so keying remember on the installed list is what
    // recomputes coverage after an install or removal.
    val coverage = remember(installed) { router.coverage() }

    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = "Specialist coverage",
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm - 2.dp)) {
                Text(
                    text = "One model per task class.",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.caption,
                )
                // One row per ModelTask constant, in declaration order, whether or not the catalog
                // has any model for that task.
                for (task in ModelTask.entries) {
                    // A task that is missing from the coverage map, or mapped to false, counts as
                    // not covered.
                    val isCovered = coverage[task] == true
                    val candidates = LocalModelCatalog.forTask(task)
                    // Prefers a catalog candidate that is part of the tiny stack, then falls back
                    // to the first candidate for the task. With no candidates, recommended is
                    // null, the row shows the fallback text, and no Install button appears.
                    val recommended = candidates.firstOrNull { it.inTinyStack }
                        ?: candidates.firstOrNull()
                    SpecialistCoverageRow(
                        task = task,
                        installed = isCovered,
                        recommendedName = recommended?.displayName,
                        canInstall = !isCovered && recommended != null,
                        onInstall = { controller.installForTask(task) },
                    )
                }
            }
        },
    )
}

@Composable
private fun SpecialistCoverageRow(
    task: ModelTask,
    installed: Boolean,
    recommendedName: String?,
    canInstall: Boolean,
    onInstall: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AiSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon, description and tint all switch together on coverage, so screen readers hear the
        // same status the colour conveys.
        Icon(
            imageVector = if (installed) Icons.Filled.Check else Icons.Filled.Close,
            contentDescription = if (installed) "Installed" else "Not installed",
            tint = if (installed) AiTheme.colors.success.fg else AiTheme.colors.textTertiary,
            modifier = Modifier.size(16.dp),
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // The task's enum constant name is shown as written, with no display mapping.
            Text(
                text = task.name,
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.bodyStrong,
            )
            // The name is kept to one line with an ellipsis so long model names do not push the
            // Install button out of the row.
            Text(
                text = recommendedName ?: "No recommended specialist",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // canInstall is false both when the task is already covered and when there is no
        // recommended model, so the button appears only when one click can fill the gap.
        if (canInstall) {
            GhostButton(
                text = "Install",
                onClick = onInstall,
                size = AiButtonSize.Compact,
            )
        }
    }
}

/**
 * Shown in place of [LocalModelsSection] where local model management
 * isn't available; links to the desktop app download.
 */
@Composable
fun OnDeviceModelsUnavailableCard(modifier: Modifier = Modifier) {
    // The handler comes from the composition local and is read during composition, so the click
    // lambda below can use it outside composition.
    val uriHandler = LocalUriHandler.current
    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = "Not available on this platform",
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Computer,
                        contentDescription = null,
                        tint = AiTheme.colors.textTertiary,
                        modifier = Modifier.size(18.dp),
                    )
                    Text(
                        text = "On-device model management runs in the Lumora desktop app. " +
                            "Install it to download and run local models fully offline.",
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.body,
                    )
                }
                // Opens the desktop download page through the platform URI handler. No in-app
                // navigation happens.
                GhostButton(
                    text = "Download the desktop app",
                    onClick = { uriHandler.openUri("https://lumora.example/download/") },
                    size = AiButtonSize.Compact,
                )
            }
        },
    )
}
