/*
 * Renders the project-management screen: a row of count tiles, an optional indexing-progress card,
 * an add-directory row and the list of indexed directories. Every value comes from an AppViewModel
 * StateFlow collected as Compose state, while the typed path, the inline add error, the visibility
 * of the add row and the id of the row being re-indexed are local remembered state. Adding a
 * directory goes through attemptAdd, which trims the path and checks that it exists before handing
 * it to the view model. Re-indexing first records the row id, and an effect clears it when
 * indexing ends. Failed re-index results arrive on a separate flow and appear as snackbars, and a
 * one-second wall-clock tick keeps the smoothed ETA label moving.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.common.Constants
import com.seldaro.ai.engine.ProgressEta
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.userHomeDirectory
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.AiTooltip
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusDot
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.viewmodel.ReindexResult
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** Tick interval for the wall-clock heartbeat that drives the ETA label. */
private const val TICK_INTERVAL_MS = 1_000L

/**
 * Overview renders project management: a stats strip, an add-directory row, and an
 * indexed-directory list with per-row actions (open, re-index, remove). Clicking a row calls
 * `onOpenProject` with its path. While indexing or after failures, surfaces status to the user.
 */
@Composable
fun OverviewScreen(
    fileSystem: FileSystem,
    onOpenProject: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The view model is resolved through Koin, so this screen shares it with anything else that
    // resolves the same AppViewModel in this scope, such as whatever raises the add-project
    // request.
    val model = koinViewModel<AppViewModel>()
    val capabilities = koinInject<PlatformCapabilities>()
    // Coroutines from this scope are cancelled when the screen leaves composition, so a pending
    // existence check or folder pick then never writes back.
    val scope = rememberCoroutineScope()

    // The no-argument collectAsState works only on a StateFlow, so each of these reads the flow's
    // current value at once and recomposes the screen on every change.
    val directories by model.directories.collectAsState()
    val totalFileCount by model.totalFileCount.collectAsState()
    val totalSymbolCount by model.totalSymbolCount.collectAsState()
    val totalChunkCount by model.totalChunkCount.collectAsState()
    val isIndexing by model.isIndexing.collectAsState()
    // A value of zero or less means no start time is known; it blocks both the heartbeat and the
    // ETA label.
    val indexingStartedAtMs by model.indexingStartedAtMs.collectAsState()
    /** Wall-clock heartbeat while indexing so the ETA label stays live. */
    val nowTick = rememberWallClockTick(active = isIndexing && indexingStartedAtMs > 0L)
    // A null or empty current file hides the path line in the progress card.
    val indexingCurrentFile by model.indexingCurrentFile.collectAsState()
    val indexingFilesProcessed by model.indexingFilesProcessed.collectAsState()
    val indexingFilesTotal by model.indexingFilesTotal.collectAsState()
    val error by model.error.collectAsState()
    val activeDirectory by model.activeDirectory.collectAsState()
    val addProjectRequested by model.addProjectRequested.collectAsState()

    // Holds the raw text of the field; it is trimmed only when an add is attempted.
    var newDirPath by remember { mutableStateOf("") }
    // Shown until the home-directory effect below replaces it with a platform-specific path.
    var placeholderPath by remember { mutableStateOf("~/my-project") }
    /** Inline validation message rendered below the add row, cleared on successful add. */
    var addError by remember { mutableStateOf<String?>(null) }

    /** Whether the add-directory row is visible. */
    var showAddDir by remember { mutableStateOf(false) }

    /** When non-null, only the row whose id matches shows inline re-index progress. */
    var reindexingId by remember { mutableStateOf<Long?>(null) }

    // Remembered so the same host, and any message it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    /** Validate a typed path, then seed indexing and close the row; errors keep the row open. */
    fun attemptAdd() {
        // Surrounding whitespace is ignored, so "  /src/app  " is checked and added as "/src/app".
        val candidate = newDirPath.trim()
        // A blank path fails at once, without launching a coroutine or touching the file system.
        if (candidate.isEmpty()) {
            addError = "Enter a directory path before adding."
            return
        }
        scope.launch {
            // Any exception from fileExists counts as a missing path, so the user sees the inline
            // error and the screen does not crash.
            val exists = runCatching { fileSystem.fileExists(candidate) }.getOrDefault(false)
            if (!exists) {
                addError = "Path does not exist: $candidate"
                return@launch
            }
            // The inline error and the view-model error are both cleared before addDirectory is
            // called, so an old message does not stay next to the new attempt.
            addError = null
            model.clearError()
            model.addDirectory(candidate)
            // The field is emptied and the row hidden only on the success path; every failure
            // above leaves both as they are so the user can correct the path.
            newDirPath = ""
            showAddDir = false
        }
    }

    /**
     * Honor an add-project request from elsewhere: reveal the add row and consume the request so
     * it fires once.
     */
    LaunchedEffect(addProjectRequested) {
        // The effect reruns each time the flag changes, and a false value does nothing, so only a
        // true value opens the row.
        if (addProjectRequested) {
            showAddDir = true
            model.consumeAddProjectRequest()
        }
    }

    // Keyed on Unit, it runs once each time the screen enters composition. A failing or blank home
    // directory leaves the default placeholder unchanged.
    LaunchedEffect(Unit) {
        runCatching { userHomeDirectory() }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { home ->
                val sep = if (home.contains('\\')) "\\" else "/"
                // The separator follows the home path: "C:\Users\ana" becomes
                // "C:\Users\ana\my-project", and "/home/ana" becomes "/home/ana/my-project".
                placeholderPath = home + sep + "my-project"
            }
    }

    /** Clear the per-row spinner the moment indexing ends. */
    LaunchedEffect(isIndexing) {
        // This also runs on the first composition, and then clears nothing unless isIndexing is
        // already false with an id set.
        if (!isIndexing) reindexingId = null
    }

    /** Show re-index results as snackbar messages. */
    LaunchedEffect(model) {
        // Keyed on the model, so collection starts once per view model. showSnackbar suspends
        // until the message is dismissed, so later results wait their turn. Only Failed results
        // produce a message; every other result is ignored.
        model.reindexResults.collect { result ->
            if (result is ReindexResult.Failed) {
                snackbarHostState.showSnackbar(
                    message = "Re-index failed: ${result.reason}",
                    duration = SnackbarDuration.Long,
                )
            }
        }
    }

    // A Box lets the snackbar host sit on top of the scrolling column at the bottom, instead of
    // being laid out as one of the column's items.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(AiSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xl - AiSpacing.xs),
        ) {
            PageHeader(
                title = "Projects",
                subtitle = "Add a project, pick the one everything scopes to, and watch indexing",
            )

            // The five tiles share the width equally. The last two count entries in Constants, so
            // they stay fixed and do not change with indexing.
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                OverviewStat(
                    label = "Files",
                    value = totalFileCount.toString(),
                    icon = Icons.Default.Description,
                    modifier = Modifier.weight(1f),
                )
                OverviewStat(
                    label = "Symbols",
                    value = totalSymbolCount.toString(),
                    icon = Icons.Default.Functions,
                    modifier = Modifier.weight(1f),
                )
                OverviewStat(
                    label = "Chunks",
                    value = totalChunkCount.toString(),
                    icon = Icons.AutoMirrored.Filled.FormatAlignLeft,
                    modifier = Modifier.weight(1f),
                )
                OverviewStat(
                    label = "Languages",
                    value = Constants.parsedLanguages.size.toString(),
                    icon = Icons.Default.Language,
                    modifier = Modifier.weight(1f),
                )
                OverviewStat(
                    label = "Extensions",
                    value = Constants.supportedExtensions.size.toString(),
                    icon = Icons.Default.Extension,
                    modifier = Modifier.weight(1f),
                )
            }

            /** Indexing progress — files, current path, a progress bar and a steadied ETA. */
            if (isIndexing) {
                PanelCard(modifier = Modifier.fillMaxWidth(), title = "Indexing") {
                    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                        // A zero total gives 0f rather than dividing by zero; 30 of 120 files
                        // gives 0.25.
                        val progress =
                            if (indexingFilesTotal > 0) indexingFilesProcessed.toFloat() / indexingFilesTotal else 0f
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Copying the delegated state into a local lets the null check smart-cast
                        // it to a non-null String.
                        val currentFile = indexingCurrentFile
                        if (!currentFile.isNullOrEmpty()) {
                            AiTooltip(currentFile) {
                                Text(
                                    currentFile,
                                    style = AiTheme.type.codeSmall,
                                    color = AiTheme.colors.textSecondary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(
                                "$indexingFilesProcessed / $indexingFilesTotal files",
                                style = AiTheme.type.caption,
                                color = AiTheme.colors.textSecondary,
                            )
                            // The ETA appears only once progress passes 5% and at least one file
                            // is done with a known start time. With 100 files, 5 done gives
                            // exactly 0.05 and shows no ETA, while 6 done shows one.
                            if (progress > 0.05f && indexingFilesProcessed > 0 && indexingStartedAtMs > 0L) {
                                // nowTick changes every second while indexing, so this recomputes
                                // on each tick even when no progress event arrives.
                                val etaSeconds = indexingEta(progress, indexingStartedAtMs, nowTick)
                                // A negative estimate hides the label instead of showing a
                                // meaningless duration.
                                if (etaSeconds >= 0) {
                                    Text(
                                        "≈ " + ProgressEta.format(etaSeconds),
                                        style = AiTheme.type.caption,
                                        color = AiTheme.colors.textSecondary,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            PanelCard(
                modifier = Modifier.fillMaxWidth(),
                title = "Indexed Projects",
                titleTrailing = {
                    /** Toggles the add row. */
                    IconButton(onClick = { showAddDir = !showAddDir }) {
                        // The same button both opens and closes the add row, and closing it keeps
                        // the typed text and any error.
                        Icon(Icons.Default.CreateNewFolder, contentDescription = "Add project")
                    }
                },
            ) {
                // The error text and the indexing hint below are inside this branch, so they
                // disappear whenever the add row is hidden.
                if (showAddDir) {
                    /** Go fires the same action as the button. */
                    Row(
                        modifier = Modifier.padding(vertical = AiSpacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Typing clears a shown error right away, so a stale "does not exist"
                        // message never sits next to a new path.
                        OutlinedTextField(
                            value = newDirPath,
                            onValueChange = {
                                newDirPath = it
                                if (addError != null) addError = null
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text("Directory path") },
                            placeholder = {
                                Text(placeholderPath, style = AiTheme.type.codeSmall)
                            },
                            singleLine = true,
                            textStyle = AiTheme.type.code,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                            keyboardActions =
                                KeyboardActions(
                                    onGo = { attemptAdd() },
                                ),
                            isError = addError != null,
                        )
                        /**
                         * Folder picker, shown only where the platform can pick a local directory. It fills
                         * the path field so the user still confirms via Add & Index.
                         */
                        if (capabilities.canPickLocalDirectory) {
                            // A folder pick that throws, is cancelled or returns a blank path
                            // leaves the field unchanged. A picked path is not checked here,
                            // because attemptAdd checks it again when the user confirms.
                            SecondaryButton(
                                text = "Browse",
                                icon = Icons.Default.FolderOpen,
                                onClick = {
                                    scope.launch {
                                        val picked = runCatching { fileSystem.pickDirectory() }.getOrNull()
                                        if (!picked.isNullOrBlank()) {
                                            newDirPath = picked
                                            addError = null
                                        }
                                    }
                                },
                            )
                        }
                        // While indexing, the label shows whole-number progress; 45 of 60 files
                        // gives 75.0, which truncates to "Indexing… (75%)". Whether the button is
                        // enabled depends only on the field text.
                        PrimaryButton(
                            text =
                                if (isIndexing) {
                                    "Indexing…" +
                                        " (" +
                                        (
                                            if (indexingFilesTotal > 0) {
                                                (
                                                    indexingFilesProcessed.toFloat() /
                                                        indexingFilesTotal * 100f
                                                ).toInt()
                                            } else {
                                                // With no known total the label shows 0% instead of
                                                // dividing by zero.
                                                0
                                            }
                                        ) +
                                        "%)"
                                } else {
                                    "Add & Index"
                                },
                            enabled = newDirPath.isNotBlank(),
                            loading = isIndexing,
                            onClick = { attemptAdd() },
                        )
                    }
                    // The message sits under the add row and stays until the user edits the path,
                    // picks a folder or completes an add.
                    addError?.let { message ->
                        Text(
                            text = message,
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.danger.fg,
                            modifier = Modifier.padding(top = 2.dp, start = AiSpacing.xs),
                        )
                    }
                    /** Hint shown only while an index pass is running. */
                    if (isIndexing) {
                        Text(
                            text = "Wait for the current index pass to finish before adding another directory.",
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textSecondary,
                            modifier = Modifier.padding(top = 2.dp, start = AiSpacing.xs),
                        )
                    }
                }

                // The empty state's button only opens the add row; nothing is indexed until a path
                // is confirmed there.
                if (directories.isEmpty()) {
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = AiSpacing.lg),
                        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Default.CreateNewFolder,
                            null,
                            modifier = Modifier.size(36.dp),
                            tint = AiTheme.colors.textTertiary,
                        )
                        Text(
                            "No directories indexed yet.",
                            style = AiTheme.type.body,
                            color = AiTheme.colors.textSecondary,
                        )
                        GhostButton(text = "Add a directory to get started", onClick = { showAddDir = true })
                    }
                } else {
                    Column {
                        directories.forEachIndexed { index, dir ->
                            val isActive = activeDirectory?.id == dir.id
                            // Rows are matched to the active directory by id, so a null
                            // activeDirectory marks no row. The re-index callback sets
                            // reindexingId before calling the view model, so the row shows its
                            // pulse as soon as isIndexing turns true.
                            DirectoryRow(
                                directory = dir,
                                isActiveScope = isActive,
                                /** Only the row currently being re-indexed shows progress and disables its actions. */
                                isIndexingThis = isIndexing && reindexingId == dir.id,
                                onOpen = { onOpenProject(dir.path) },
                                onReindex = {
                                    reindexingId = dir.id
                                    model.reindexDirectory(dir.id)
                                },
                                onRemove = {
                                    model.removeDirectory(dir.id)
                                },
                            )
                            // Dividers go only between rows, so there is none after the last one.
                            if (index < directories.lastIndex) {
                                HorizontalDivider(
                                    modifier =
                                        Modifier.padding(
                                            vertical = AiSpacing.xs,
                                        ),
                                    color = AiTheme.colors.borderSubtle,
                                )
                            }
                        }
                    }
                }
            }

            // View-model errors are shown below the list; a successful path check in attemptAdd
            // clears them before adding.
            error?.let { message ->
                ErrorBanner(message = message)
            }
        }

        /** Bottom-anchored host for re-index result messages. */
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(AiSpacing.lg),
        )
    }
}

/**
 * A wall-clock heartbeat, ticking every [TICK_INTERVAL_MS] while [active]. Driving the caller's
 * own recomposition means its ETA label reads `now` during its own composition, so it updates
 * every tick even when no indexing progress event fires.
 */
@Composable
private fun rememberWallClockTick(active: Boolean): Long =
    produceState(currentTimeMillis(), active) {
        // produceState restarts whenever active changes. The old loop is cancelled, and a new one
        // started with active false skips the loop, so the last timestamp stays in place.
        while (active) {
            // Each new value recomposes every caller that reads the tick, which is what keeps the
            // ETA label live.
            value = currentTimeMillis()
            delay(TICK_INTERVAL_MS)
        }
    }.value

/**
 * Epoch milliseconds from the kotlin.time clock, the same basis DirectoryRow uses when it converts
 * lastIndexed.
 */
private fun currentTimeMillis(): Long = kotlin.time.Clock.System.now().toEpochMilliseconds()

/** The ETA last shown for an indexing pass; [ProgressEta.UNKNOWN] until the first estimate. */
private class EtaSmoother {
    // A plain var, not Compose state, so writing it during composition triggers no extra
    // recomposition; remember keeps the same instance between calls.
    var displayedSec: Long = ProgressEta.UNKNOWN
}

/**
 * The steadied ETA — the shared [EtaSmoother] step, advanced once per tick so the label stays
 * smooth instead of jumping every time a new indexing event lands. Reset per pass keyed by
 * [startedAtMs], so a fresh pass never inherits the previous one's estimate.
 */
@Composable
private fun indexingEta(
    progress: Float,
    startedAtMs: Long,
    nowMs: Long,
): Long {
    // Keyed on the start time, so a new pass gets a fresh smoother that starts from UNKNOWN.
    val smoother = remember(startedAtMs) { EtaSmoother() }
    // Elapsed time is tick time minus start time; a tick at 1,060,000 ms for a pass started at
    // 1,000,000 ms gives 60,000 ms.
    val target = ProgressEta.fractionEtaSeconds(progress, nowMs - startedAtMs)
    // The stored value is passed back in on the next call, so each displayed ETA is worked out
    // from the one shown before it as well as from the new target.
    smoother.displayedSec = ProgressEta.clampMonotonic(smoother.displayedSec, target)
    return smoother.displayedSec
}

/** A single stat tile: [MetricStat] inside a tight-padded [PanelCard]. */
@Composable
private fun OverviewStat(
    label: String,
    value: String,
    icon: ImageVector,
    /** Optional caller-supplied modifier applied outside the panel (used by `Row.weight`). */
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the card itself, which is how a Row weight from the caller
    // sizes the whole tile.
    PanelCard(
        modifier = modifier,
        contentPadding = PaddingValues(AiSpacing.md),
    ) {
        MetricStat(label = label, value = value, icon = icon)
    }
}

/** A single indexed-directory row; clicking the name opens it, Re-index / Remove sit on the right. */
@Composable
private fun DirectoryRow(
    directory: IndexedDirectory,
    /** Whether this directory is the project the other tabs are currently scoped to. */
    isActiveScope: Boolean = false,
    /** Whether this row is being re-indexed; shows a pulse and disables Re-index and Remove. */
    isIndexingThis: Boolean = false,
    onOpen: () -> Unit = {},
    onReindex: () -> Unit,
    onRemove: () -> Unit,
) {
    /** Two-tap commit: removal asks for confirmation first. */
    var confirmRemove by remember { mutableStateOf(false) }
    // The folder icon, the text column and the two action buttons sit in one line; only the text
    // column takes the spare width.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    vertical = AiSpacing.sm,
                ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.Folder,
            null,
            modifier = Modifier.size(20.dp),
            tint = AiTheme.colors.accent,
        )
        Spacer(Modifier.width(AiSpacing.sm))
        // Only the text column is clickable, so tapping Re-index or Remove never opens the
        // project.
        Column(modifier = Modifier.weight(1f).clickable(onClick = onOpen)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    directory.name,
                    style = AiTheme.type.bodyStrong,
                    color = AiTheme.colors.textPrimary,
                )
                /** Pin the active-scope tile so users always know which directory tools root against. */
                if (isActiveScope) {
                    StatusPill(status = AiStatus.Info, text = "Active scope")
                }
            }
            Text(
                directory.path,
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "${directory.fileCount} files",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
                // Without a lastIndexed time the label is left out. Elapsed time is measured from
                // the clock at composition, so the label updates only when the row recomposes.
                directory.lastIndexed?.let { last ->
                    val elapsed = Clock.System.now().toEpochMilliseconds() - last.toEpochMilliseconds()
                    val rel =
                        when {
                            // A negative elapsed time, where lastIndexed is later than now, also
                            // falls into this first case.
                            elapsed < 60_000L -> "indexed just now"
                            // Integer division rounds down: 150,000 ms gives "indexed 2m ago".
                            elapsed < 3_600_000L -> "indexed " + (elapsed / 60_000L) + "m ago"
                            // 5,400,000 ms is 90 minutes, which rounds down to "indexed 1h ago".
                            elapsed < 86_400_000L -> "indexed " + (elapsed / 3_600_000L) + "h ago"
                            else -> "indexed " + (elapsed / 86_400_000L) + "d ago"
                        }
                    Text(
                        rel,
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.success.fg,
                    )
                }
            }
        }
        // The button is disabled only for the row being re-indexed. Other rows stay enabled even
        // while a pass runs.
        IconButton(
            onClick = onReindex,
            enabled = !isIndexingThis,
            modifier = Modifier.size(44.dp),
        ) {
            // While this row is being re-indexed, a pulsing dot replaces the refresh icon.
            if (isIndexingThis) {
                StatusDot(AiStatus.Info, pulse = true)
            } else {
                Icon(
                    Icons.Default.Refresh,
                    "Re-index ${directory.name}",
                    modifier = Modifier.size(18.dp),
                )
            }
        }
        // This button only opens the confirmation dialog; onRemove is called from the dialog's
        // confirm action.
        IconButton(
            onClick = { confirmRemove = true },
            enabled = !isIndexingThis,
            modifier = Modifier.size(44.dp),
        ) {
            Icon(
                Icons.Default.Delete,
                "Remove ${directory.name}",
                modifier = Modifier.size(18.dp),
                tint = AiTheme.colors.danger.fg,
            )
        }
    }
    // Every exit from the dialog resets the flag. Confirm resets it before calling onRemove, so
    // the dialog closes whatever the removal does.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            icon = { Icon(Icons.Default.Delete, null) },
            title = { Text("Remove directory?") },
            text = {
                Text("Remove \"${directory.name}\" and all indexed data (files, symbols, chunks) for it? This cannot be undone.")
            },
            confirmButton = {
                DangerButton(
                    text = "Remove",
                    onClick = {
                        confirmRemove = false
                        onRemove()
                    },
                )
            },
            dismissButton = {
                GhostButton(text = "Cancel", onClick = { confirmRemove = false })
            },
        )
    }
}
