package com.seldaro.ai

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import org.koin.compose.viewmodel.koinViewModel
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.indexer.GitAnalyzer
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.McpResourceProvider
import com.seldaro.ai.mcp.PromptRegistry
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.navigation.AiRoute
import com.seldaro.ai.ui.profile.AccountScreen
import com.seldaro.ai.ui.profile.AppAppearance
import com.seldaro.ai.ui.profile.ProfileScreen
import com.seldaro.ai.ui.screens.AgentChatScreen
import com.seldaro.ai.ui.screens.AgentSessionScreen
import com.seldaro.ai.ui.screens.CodeHomeScreen
import com.seldaro.ai.ui.screens.SearchScreen
import com.seldaro.ai.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Current appearance and its setter.
private val LocalAppearance: ProvidableCompositionLocal<Pair<AppAppearance, (AppAppearance) -> Unit>> =
    staticCompositionLocalOf { error("LocalAppearance not provided") }

// Guest-mode flag and its setter.
private val LocalGuestState: ProvidableCompositionLocal<Pair<Boolean, (Boolean) -> Unit>> =
    staticCompositionLocalOf { false to {} }

// Reopens the workspace setup flow.
private val LocalForceWorkspaceSetup: ProvidableCompositionLocal<() -> Unit> =
    staticCompositionLocalOf { {} }

/**
 * The default is false, so without a provider Account always renders as signed out.
 * LocalAppearance throws instead when it is missing.
 */
private val LocalIsAuthenticated: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

// Navigation graph of the detail pane.
@Composable
internal fun DetailPane(
    navController: NavHostController,
    fs: FileSystem,
    onNavigate: (AiRoute) -> Unit,
    aiRegistry: com.seldaro.ai.ai.AIProviderRegistry,
    creds: CredentialStorage,
    repo: AppDataRepository,
    mcpMetrics: McpMetrics,
    mcpRunning: androidx.compose.runtime.State<Boolean>,
    mcpControl: ServerControl,
    appScope: CoroutineScope,
    gitAnalyzer: GitAnalyzer,
    mcpResources: McpResourceProvider,
    toolDispatcher: ToolDispatcher,
    promptRegistry: PromptRegistry,
    ollama: OllamaProvider,
    telemetry: Telemetry,
    modelManager: LocalModelManager,
    openTab: androidx.compose.runtime.MutableState<String?>
) {
    // Screen transitions: a fade plus an 8dp vertical slide on enter,
    // a plain fade on exit.
    val dpPx = with(LocalDensity.current) { 8.dp.roundToPx() }

    // Bind the browser URL to the nav controller.
    com.seldaro.ui.navigation.browser.BindBrowserUrl(navController)

    // tween(150, 30, …) means a 150 ms duration after a 30 ms delay, so entry finishes at 180 ms.
    // The 90 ms exit fade overlaps it from 30 ms to 90 ms. The incoming screen rises 8dp from
    // below. The lambda is rebuilt only when the pixel offset changes with density.
    val forward: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = remember(dpPx) {
        {
            fadeIn(tween(150, 30, LinearOutSlowInEasing)) +
                slideInVertically(tween(150, 30, LinearOutSlowInEasing)) { dpPx }
        }
    }
    // This lambda captures nothing, so remember needs no key. It is identical to backOut.
    val fast: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition =
        remember { { fadeOut(tween(90, easing = FastOutLinearInEasing)) } }
    // Going back has no delay and the screen slides in from 8dp above, the opposite direction to
    // forward navigation.
    val backIn: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = remember(dpPx) {
        {
            fadeIn(tween(150, easing = LinearOutSlowInEasing)) +
                slideInVertically(tween(150, easing = LinearOutSlowInEasing)) { -dpPx }
        }
    }
    val backOut: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition =
        remember { { fadeOut(tween(90, easing = FastOutLinearInEasing)) } }

    // The pop transitions apply on back navigation. All other navigation uses forward and fast.
    NavHost(
        navController = navController,
        startDestination = AiRoute.CodeHome,
        enterTransition = forward,
        exitTransition = fast,
        popEnterTransition = backIn,
        popExitTransition = backOut
    ) {
        composable<AiRoute.CodeHome> {
            CodeHomeScreen(fs = fs, onNavigate = onNavigate)
        }
        composable<AiRoute.Dashboard> {
            DashboardScreen(
                registry = aiRegistry,
                onNavigate = onNavigate,
                settingsSnapshot = {
                    mapOf(
                        "preferredModel" to (creds.getPreferredModel() ?: "(auto)"),
                        "providersConfigured" to
                            aiRegistry.listProviders().joinToString(", "),
                        "theme" to (creds.getTheme() ?: "system"),
                        "transport" to "STDIO",
                        "database-driver" to "SQLDelight (SQLite)"
                    )
                },
                repository = repo,
                metrics = mcpMetrics,
                mcpRunning = mcpRunning,
                onMcpControl = { action ->
                    appScope.launch {
                        // "refresh" is the only action that bypasses runAction, so it never
                        // records a metric.
                        when (action) {
                            "refresh" -> mcpControl.refreshTools()
                            // Other actions return a Result; a numeric
                            // result is recorded in the metrics snapshot.
                            else -> {
                                // A failed action yields a null from getOrNull and is dropped
                                // without a metric or error. A successful value is narrowed with
                                // toInt before it is stored, so anything outside the Int range or
                                // with a fraction is not kept exactly.
                                val n = mcpControl.runAction(action).getOrNull()
                                if (n != null) mcpControl.setMetric(action, n.toInt())
                            }
                        }
                    }
                }
            )
        }
        composable<AiRoute.Overview> {
            com.seldaro.ai.ui.screens.OverviewScreen(
                fs = fs,
                onNavigate = onNavigate
            )
        }
        // The hit's line number is discarded; only the repository path is used.
        composable<AiRoute.Search> {
            // A search hit opens its file in the editor.
            val openAt: (String, Int) -> Unit = remember(onNavigate) {
                { repoPath, _ ->
                    openTab.value = repoPath
                    // The route carries no path, so the Editor destination's path lookup is
                    // skipped. The file reaches the editor only through openTab, which must be set
                    // before navigating, as it is here.
                    onNavigate(AiRoute.Editor())
                }
            }
            SearchScreen(onOpen = openAt)
        }
        composable<AiRoute.Integrations> {
            com.seldaro.ai.ui.screens.IntegrationsScreen(creds = creds)
        }
        composable<AiRoute.Symbols> {
            com.seldaro.ai.ui.screens.SymbolBrowserScreen(repository = repo)
        }
        composable<AiRoute.Chunks> {
            com.seldaro.ai.ui.screens.ChunkBrowserScreen(repository = repo)
        }
        composable<AiRoute.Architecture> {
            com.seldaro.ai.ui.screens.ArchitectureScreen(repository = repo)
        }
        composable<AiRoute.CodeBrowser> {
            com.seldaro.ai.ui.screens.CodeBrowserScreen(repository = repo)
        }
        composable<AiRoute.Dependencies> {
            com.seldaro.ai.ui.screens.DependenciesScreen(repository = repo)
        }
        composable<AiRoute.Metrics> {
            com.seldaro.ai.ui.screens.MetricsDashboardScreen(repository = repo)
        }
        composable<AiRoute.GitHistory> {
            com.seldaro.ai.ui.screens.GitHistoryScreen(
                repository = repo,
                gitAnalyzer = gitAnalyzer
            )
        }
        composable<AiRoute.TeamKnowledge> {
            // The sync service is resolved from Koin only when this destination is composed, not
            // when the graph is built.
            val syncService = org.koin.compose.koinInject<com.seldaro.ai.knowledge.KnowledgeSyncService>()
            com.seldaro.ai.ui.screens.TeamKnowledgeScreen(
                repository = repo,
                syncService = syncService
            )
        }
        composable<AiRoute.McpControl> {
            com.seldaro.ai.ui.screens.McpServerControlScreen(metrics = mcpMetrics)
        }
        composable<AiRoute.McpResources> {
            com.seldaro.ai.ui.screens.McpResourcesScreen(provider = mcpResources)
        }
        composable<AiRoute.McpTools> {
            com.seldaro.ai.ui.screens.McpToolsRegistryScreen(
                dispatcher = toolDispatcher,
                metrics = mcpMetrics
            )
        }
        composable<AiRoute.McpPrompts> {
            com.seldaro.ai.ui.screens.PromptRegistryScreen(registry = promptRegistry)
        }
        composable<AiRoute.ContextInspector> {
            com.seldaro.ai.ui.screens.ContextInspectorScreen(
                repository = repo,
                dispatcher = toolDispatcher
            )
        }
        composable<AiRoute.Editor> { entry ->
            val route = entry.toRoute<AiRoute.Editor>()
            // If the repository has no row for the path, or the row has no workspace path, nothing
            // is opened and no error is shown. The effect is keyed on the path, so it runs again
            // only when the path changes, not on recomposition.
            if (route.path != null) {
                // The route's path is a repository path; look up its
                // workspace path and open that file.
                LaunchedEffect(route.path) {
                    repo.getFileByRepoPath(route.path)
                        ?.workspacePath
                        ?.let { wsPath -> fs.open(wsPath) }
                }
            }
            Box(modifier = Modifier
                .fillMaxSize()
                // The editor's gradient reaches the pane's edges.
                .editorEdgeGradient())
        }
        composable<AiRoute.Agent> {
            AgentChatScreen(onNavigate = onNavigate)
        }
        composable<AiRoute.AgentSession> {
            AgentSessionScreen(
                repository = repo,
                fs = fs,
                onNavigate = onNavigate
            )
        }
        composable<AiRoute.AgentRuns> { com.seldaro.ui.agent.AgentRunsScreen() }
        composable<AiRoute.Marketplace> { com.seldaro.ui.agent.AgentStoreGridScreen() }
        composable<AiRoute.StoreAgent> { entry ->
            val route = entry.toRoute<AiRoute.StoreAgent>()
            com.seldaro.ui.agent.AgentDetailScreen(listingId = route.id)
        }
        composable<AiRoute.Preview> { com.tanbyte.preview.PreviewScreen() }
        composable<AiRoute.Models> { com.seldaro.ui.models.ModelsScreen() }
        composable<AiRoute.Training> { com.seldaro.ui.training.TrainingScreen() }
        composable<AiRoute.Database> {
            com.seldaro.ai.ui.screens.DatabaseBrowserScreen(repository = repo)
        }
        composable<AiRoute.Performance> {
            com.seldaro.ai.ui.screens.PerformanceDashboardScreen(metrics = mcpMetrics)
        }
        composable<AiRoute.Cost> {
            com.seldaro.ai.ui.screens.CostDashboardScreen(metrics = mcpMetrics)
        }
        composable<AiRoute.Logs> {
            com.seldaro.ai.ui.screens.LogsDiagnosticsScreen(metrics = mcpMetrics)
        }
        composable<AiRoute.GatewayCatalog> {
            com.seldaro.ai.ui.gateway.GatewayCatalogScreen()
        }
        composable<AiRoute.Profile> {
            // The guest value is ignored; only its setter is needed to leave guest mode on
            // disconnect.
            val (_, setGuest) = LocalGuestState.current
            ProfileScreen(
                onBack = { navController.popBackStack() },
                onDisconnect = { setGuest(false); navController.popBackStack() },
            )
        }
        composable<AiRoute.Account> {
            val appearance = LocalAppearance.current
            val (_, setGuest) = LocalGuestState.current
            val isAuthenticated = LocalIsAuthenticated.current
            val vmStoreExp = "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
            val vmStore = LocalViewModelStoreOwner.current ?: error(vmStoreExp)
            // Inside a NavHost the current back-stack entry is the LocalViewModelStoreOwner, so
            // this AppViewModel belongs to the Account entry. It is cleared when Account is popped
            // and is not shared with screens that get theirs from another owner.
            val appVm: AppViewModel = koinViewModel(viewModelStoreOwner = vmStore)
            val forceWorkspaceSetup = LocalForceWorkspaceSetup.current
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            // This does the same as onConnectSso: it leaves Account first, then reopens workspace
            // setup.
            val onChangeWorkspace: () -> Unit = remember(navController, forceWorkspaceSetup) {
                { navController.popBackStack(); forceWorkspaceSetup() }
            }
            val onConnectSso: () -> Unit = remember(navController, forceWorkspaceSetup) {
                { navController.popBackStack(); forceWorkspaceSetup() }
            }
            val onClearIndex: () -> Unit =
                remember(appVm) { { appVm.clearIndex() } }
            val onOpenNotices: () -> Unit =
                remember(navController) { { navController.navigate(AiRoute.Notices) } }
            // The sign-out work runs before the pop, so the screen underneath sees the signed-out
            // state when it resumes.
            val onSignOut: () -> Unit = remember(creds, setGuest, navController) {
                {
                    performSignOut(creds, setGuest)
                    navController.popBackStack()
                }
            }
            // This only clears the guest flag. Unlike sign-out it never calls performSignOut, so
            // stored credentials are left as they are.
            val onDisconnect: () -> Unit = remember(setGuest, navController) {
                { setGuest(false); navController.popBackStack() }
            }
            AccountScreen(
                appearance = appearance.first,
                onSetAppearance = appearance.second,
                onBack = onBack,
                onChangeWorkspace = onChangeWorkspace,
                onConnectSso = onConnectSso,
                onClearIndex = onClearIndex,
                onOpenNotices = onOpenNotices,
                onSignOut = onSignOut,
                onDisconnect = onDisconnect,
                isAuthenticated = isAuthenticated
            )
        }
        composable<AiRoute.Settings> {
            // Live status of the local engine, and the model-manager
            // callbacks wired through to the engine.
            val runner = ollama
            // The status shows "Checking…" until the availability probe completes. A missing
            // version still reports "Ready", just without a version suffix.
            val status = remember(runner) { androidx.compose.runtime.mutableStateOf("Checking…") }
            androidx.compose.runtime.LaunchedEffect(runner) {
                status.value = when {
                    runner.isAvailable() -> {
                        val v = runner.getVersion()
                        if (v != null) "Ready (v$v)" else "Ready"
                    }
                    else -> "Not configured"
                }
            }
            // Provider-aware status, refreshed after a test or save.
            val localStatus = remember { androidx.compose.runtime.mutableStateOf(com.seldaro.ai.engine.LocalProviderStatus("…", "Checking…", false)) }
            // This runs once each time Settings is entered. Afterwards only save or test refresh
            // the provider status.
            androidx.compose.runtime.LaunchedEffect(Unit) { localStatus.value = modelManager.describeProvider() }
            // save writes the config before describing the provider, so the status reflects the
            // new settings. test only re-describes. getStatus reads the state when called, not
            // when the actions were built.
            val localEngineActions = remember(runner, modelManager, localStatus) {
                com.seldaro.ui.settings.LocalEngineActions(
                    getStatus = { localStatus.value },
                    get = { com.seldaro.ai.engine.ModelManagerStore.config.value },
                    save = { c -> com.seldaro.ai.engine.ModelManagerStore.setConfig(c); localStatus.value = modelManager.describeProvider() },
                    test = { localStatus.value = modelManager.describeProvider() }
                )
            }
            // The Local Models appendix reads the same store as the Models screen.
            val appendixActions = com.seldaro.ui.settings.LocalModelAppendixActions(
                readiness = {
                    val status = com.seldaro.ai.engine.ModelManagerStore.localStatus.value
                    com.seldaro.ui.settings.ModelReadiness(
                        dir = status.dir,
                        sourceName = status.sourceName,
                        available = status.available,
                        gateAllows = status.gateAllows,
                        gateReason = status.gateReason,
                        present = status.present,
                        missing = status.missing
                    )
                },
                models = {
                    com.seldaro.ai.engine.ModelManagerStore.models.value.map { m ->
                        com.seldaro.ui.settings.LocalModelEntry(
                            id = m.id,
                            name = m.name,
                            purpose = m.purpose.key,
                            sizeBytes = m.sizeBytes,
                            installed = m.installed,
                            active = m.active,
                            downloading = m.downloading,
                            progress = m.progress.toDouble()
                        )
                    }
                },
                onDownload = com.seldaro.ai.engine.ModelManagerStore::download,
                onLinkDirectory = com.seldaro.ai.engine.ModelManagerStore::linkOrScan,
                onDelete = com.seldaro.ai.engine.ModelManagerStore::delete
            )
            // Reading status.value here recomposes Settings when the engine probe finishes. The
            // appendix actions above are not remembered, so each recomposition passes new
            // instances.
            com.seldaro.ui.settings.SettingsScreen(
                localModelManager = null,
                isJvm = true,
                localEngineActions = localEngineActions,
                localModelAppendixActions = appendixActions,
                localEngineStatus = status.value,
                telemetry = telemetry,
                onOpenIntegrations = {
                    navController.navigate(AiRoute.Integrations)
                },
                onOpenAccount = { navController.navigate(AiRoute.Account) }
            )
        }
        composable<AiRoute.Onboarding> {
            com.tanbyte.shared.onboarding.OnboardingScreen()
        }
        composable<AiRoute.Notices> {
            // AI notices screen, opened from Account.
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            com.bririria.notices.AiNoticesScreen(onBack = onBack)
        }
    }
}
