package com.seldaro.ai

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthSnapshot
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.navigation.AiRoute
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.screens.DashboardScreen
import com.seldaro.ai.ui.screens.EditorScreen
import com.seldaro.ai.ui.screens.OverviewScreen
import com.seldaro.ai.ui.screens.SettingsScreen
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.viewmodel.EditorViewModel
import com.seldaro.ai.workspace.WorkspaceState
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
private fun SettingsDestination(
    nav: NavHostController,
    provider: OllamaProvider,
    telemetry: Telemetry,
    localModelManager: LocalModelManager,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    val onOpenNotices = remember(nav) { { nav.navigate(AiRoute.Notices) } }
    SettingsScreen(
        provider = provider,
        telemetry = telemetry,
        localModelManager = localModelManager,
        onOpenNotices = onOpenNotices,
    )
}

@Composable
private fun DashboardDestination(
    registry: AIProviderRegistry,
    appRepository: AppDataRepository,
    metrics: McpMetrics,
    serverControl: ServerControl,
    scope: CoroutineScope,
    onNavigate: (SidebarItem) -> Unit,
    credentialStorage: CredentialStorage,
    serverHealth: State<ServerHealthSnapshot>,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Null when the registry is not an AIProviderManager; latencies are then empty and
    // refreshLatencies receives null.
    val manager = registry as? AIProviderManager
    var providerStatuses by remember { mutableStateOf(emptyMap<String, Boolean>()) }
    var isSyncing by remember { mutableStateOf(false) }
    var lastRunMillis by remember { mutableStateOf<Long?>(null) }

    // The Unit key runs the refresh once each time this destination enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        refreshLatencies(manager, { isSyncing = it }, { providerStatuses = it }, { lastRunMillis = it })
    }

    // Whole seconds, truncated: a run 1,999 ms ago gives 1. The value only updates when this
    // composable recomposes.
    val secondsSinceLastRun = lastRunMillis?.let { millis ->
        (Clock.System.now().toEpochMilliseconds() - millis) / 1000L
    }

    // Providers with no recorded latency are left out of the map, not given a zero.
    val latenciesMs = manager?.providers?.mapNotNull { provider ->
        manager.getLatency(provider.identifier)?.let { provider.identifier to it }
    }?.toMap().orEmpty()

    // Read once while this destination stays composed; a token stored later is seen only after it
    // is composed again.
    val bearerToken = remember { credentialStorage.get("mcp_bearer_token") }

    val appVm: AppViewModel = koinViewModel()
    val autoReindexEnabled by appVm.autoReindexEnabled.collectAsState()
    val autoReindexLastRunAt by appVm.autoReindexLastRunAt.collectAsState()
    val autoReindexPending by appVm.autoReindexPending.collectAsState()
    val directories by appVm.directories.collectAsState()
    val startupCatchUpRunning by appVm.startupCatchUpRunning.collectAsState()
    val startupCatchUpFilesTotal by appVm.startupCatchUpFilesTotal.collectAsState()
    val startupCatchUpFilesProcessed by appVm.startupCatchUpFilesProcessed.collectAsState()

    DashboardScreen(
        stats = appRepository,
        metrics = metrics,
        providers = registry.providers,
        providerStatuses = providerStatuses,
        latencies = latenciesMs,
        isSyncing = isSyncing,
        secondsSinceLastRun = secondsSinceLastRun,
        serverHealth = serverHealth.value,
        bearerToken = bearerToken,
        onRestartServer = if (serverControl.supportsRestart) ({
            // Launched in the passed-in scope, so the restart's lifetime follows that scope rather
            // than this destination.
            scope.launch { serverControl.restart() }
        }) else null,
        autoReindexEnabled = autoReindexEnabled,
        autoReindexLastRunAt = autoReindexLastRunAt,
        autoReindexPending = autoReindexPending,
        directoryCount = directories.size,
        startupCatchUpRunning = startupCatchUpRunning,
        startupCatchUpFilesTotal = startupCatchUpFilesTotal,
        startupCatchUpFilesProcessed = startupCatchUpFilesProcessed,
        onNavigate = onNavigate,
    )
}

@Composable
private fun OverviewDestination(
    system: FileSystem,
    onNavigate: (SidebarItem) -> Unit,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    val workspaceState: WorkspaceState = koinInject()
    // Remembered so the screen gets the same callback across recompositions until its keys change.
    val onOpenProject = remember(workspaceState, onNavigate) {
        { path: String ->
            workspaceState.openProject(path)
            // The project is opened before navigating so the session screen starts with it.
            onNavigate(SidebarItem.AGENT_SESSION)
        }
    }
    OverviewScreen(system = system, onOpenProject = onOpenProject)
}

// Remembers the file (and optional line) to show and switches to the editor.
private fun openFileInEditor(
    onNavigate: (SidebarItem) -> Unit,
    editorSelection: MutableState<Pair<String, Int?>?>,
    fullPath: String,
    line: Int?,
) {
    // The selection is set before navigating so the editor sees it when it first composes.
    editorSelection.value = fullPath to line
    onNavigate(SidebarItem.EDITOR)
}

@Composable
private fun EditorDestination(
    appRepository: AppDataRepository,
    system: FileSystem,
    editorSelection: MutableState<Pair<String, Int?>?>,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    val editorViewModel: EditorViewModel = koinViewModel()
    // Reading the state here makes this destination recompose whenever another screen sets a
    // selection.
    val pendingSelection = editorSelection.value
    // Keyed on the current pair, so each new path or line re-runs it; setting an equal pair again
    // does not restart the effect.
    LaunchedEffect(pendingSelection) {
        applyEditorSelection(editorSelection, editorViewModel)
    }
    EditorScreen(appRepository = appRepository, system = system)
}
