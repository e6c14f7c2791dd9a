package com.seldaro.ai

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.russhwolf.settings.Settings
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.profile.AppAppearance
import com.seldaro.ai.ui.profile.appAppearanceFromKey
import com.seldaro.ai.ui.profile.storageKey
import com.seldaro.ai.ui.theme.SeldaroAITheme
import com.seldaro.ai.ui.workspace.WorkspaceUiConfig
import com.seldaro.ai.ui.workspace.WorkspaceUiStrings
import com.seldaro.auth.core.handler.AuthHandler
import org.koin.compose.koinInject
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.branding.SeldaroLogoMark
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import com.seldaro.ai.ui.auth.AuthScreen
import com.seldaro.ai.ui.auth.AuthSession
import com.seldaro.ai.ui.auth.AuthUiConfig
import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.network.AppJson
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.seldaro.ai.commands.CommandRegistry
import com.seldaro.ai.commands.PaletteCommand
import com.seldaro.ai.platform.GlobalShortcut
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.ui.navigation.AiRoute
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.navigation.toRoute
import com.seldaro.ai.ui.navigation.toSidebarItem
import com.seldaro.ai.ui.screens.training.TrainingRequestRouter
import com.seldaro.ai.ui.screens.training.TrainingShell
import com.seldaro.ai.ui.screens.training.rememberTrainingEnvironment
import com.seldaro.ai.ui.screens.training.rememberTrainingStrip
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ui.navigation.browser.WebNavTarget
import com.seldaro.ui.navigation.deeplink.PendingDeepLink
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.seldaro.ai.platform.ServerHealthSnapshot
import com.seldaro.ai.ui.components.CommandPalette
import com.seldaro.ai.ui.components.rememberIsCompact
import com.seldaro.ai.ui.screens.training.TrainingStripHandle
import com.seldaro.ai.ui.shell.CompactShell
import com.seldaro.ai.ui.shell.IncidentBanner
import com.seldaro.ai.ui.shell.ServerStatusStrip
import com.seldaro.ai.ui.shell.ShellHairline
import com.seldaro.ai.ui.shell.Sidebar
import com.seldaro.ai.ui.shell.sidebarWidth
import androidx.compose.material3.Surface
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.indexer.GitAnalyzer
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.McpResourceProvider
import com.seldaro.ai.mcp.PromptRegistry
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.telemetry.Telemetry
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.seldaro.ai.ui.profile.AccountScreen
import com.seldaro.ai.ui.profile.ProfileScreen
import com.seldaro.ai.ui.screens.AgentChatScreen
import com.seldaro.ai.ui.screens.AgentSessionScreen
import com.seldaro.ai.ui.screens.CodeHomeScreen
import com.seldaro.ai.ui.screens.SearchScreen
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.AnimatedContentScope
import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ui.screens.DashboardScreen
import com.seldaro.ai.ui.screens.EditorScreen
import com.seldaro.ai.ui.screens.OverviewScreen
import com.seldaro.ai.ui.screens.SettingsScreen
import com.seldaro.ai.viewmodel.EditorViewModel
import com.seldaro.ai.workspace.WorkspaceState

// ─── Theme ────────────────────────────────────────────────────────────────────
@Composable
fun App() {
    // Resolve Settings from Koin's current scope.
    val settings = koinInject<Settings>()

    // Settings is read once per composition lifetime; a missing key arrives as null for
    // appAppearanceFromKey to map.
    val appearance = remember { mutableStateOf(appAppearanceFromKey(settings.getStringOrNull("app_appearance"))) }
    // Keyed on settings, so the lambda is rebuilt only if the Settings instance changes. It
    // updates the in-memory state first, then persists the key so the choice is restored on the
    // next launch.
    val onAppearanceChange = remember(settings) {
        { newAppearance: AppAppearance ->
            appearance.value = newAppearance
            settings.putString("app_appearance", newAppearance.storageKey)
        }
    }
    // System follows the device theme and is re-evaluated when it changes.
    val isDark = when (appearance.value) {
        AppAppearance.System -> isSystemInDarkTheme()
        AppAppearance.Light  -> false
        AppAppearance.Dark   -> true
    }
    // The value is a static composition local, so changing the appearance recomposes the whole
    // subtree under this provider rather than only the readers.
    CompositionLocalProvider(LocalAppearance provides (appearance.value to onAppearanceChange)) {
        SeldaroAITheme(darkTheme = isDark) {
            AppNavigation()
        }
    }
}

private val LocalAppearance =
    staticCompositionLocalOf<Pair<AppAppearance, (AppAppearance) -> Unit>> {
        // No useful default exists, so reading this outside App() fails immediately.
        error("LocalAppearance not provided — wrap content in CompositionLocalProvider inside App().")
    }

/**
 * Provides (isGuest, setIsGuest).
 */
val LocalGuestState: ProvidableCompositionLocal<Pair<Boolean, (Boolean) -> Unit>> =
    staticCompositionLocalOf {
        error("LocalGuestState not provided — wrap content in CompositionLocalProvider inside App().")
    }

/**
 * Provides a lambda that opens the workspace-setup flow; defaults to a no-op.
 */
val LocalForceWorkspaceSetup = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Provides whether the user is authenticated.
 */
val LocalIsAuthenticated: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/**
 * Each step is wrapped in runCatching, so a failed logout or delete is only logged and the
 * remaining steps still run; setIsGuest(false) is always reached.
 */
internal fun performSignOut(
    credentialStorage: CredentialStorage,
    setIsGuest: (Boolean) -> Unit,
) {
    // 1. Log out through the auth library.
    runCatching { AuthHandler.shared().logout() }
        .onFailure { Logger.w("SignOut", "AuthHandler.logout() failed: ${it.message}") }

    // 2. Remove the stored credential entries.
    listOf("access_token", "refresh_token", "user_id", "user_json").forEach { key ->
        runCatching { credentialStorage.delete(key) }
            .onFailure { Logger.w("SignOut", "Could not delete $key: ${it.message}") }
    }

    // 3. Leave guest mode
    setIsGuest(false)
}

// ─── Constants ────────────────────────────────────────────────────────────────

/**
 * The provider ID of the local AI backend.
 */
private const val SELDARO_LOCAL_PROVIDER_ID = "seldaro-local"

// ─── Workspace config ────────────────────────────────────────────────────────

private val aiWorkspaceConfig = WorkspaceUiConfig(
    appName = "Seldaro AI",
    strings = WorkspaceUiStrings(
        questionTitle = "What kind of workspace is this?",
        questionSubtitle = "We'll set up your AI preferences based on your answer.",
        setupTitle = "Set up your workspace",
        setupSubtitle = "You can change this later from settings.",
        nameFieldLabel = "Workspace name",
        namePlaceholder = "e.g. Acme Research Lab",
        createButtonLabel = "Create workspace",
        doneTitle = "Workspace ready!",
        doneSubtitle = "Your AI workspace is configured.",
        doneButtonLabel = "Open Workspace",
    ),
)

/**
 * Shows a branded splash (logo, progress indicator and a loading line) until [waitFor]
 * emits `true` AND [minDurationMs] has elapsed, then reveals [content].
 * A null [waitFor] counts as ready, so only the minimum duration gates the content.
 */
@Composable
private fun LaunchSplash(
    message: String = "Seldaro AI is loading…",
    waitFor: StateFlow<Boolean>? = null,
    minDurationMs: Long = 600L,
    content: @Composable () -> Unit,
) {
    // A null waitFor counts as ready. The value is re-read on each recomposition, so if the flow
    // drops back to false, the splash replaces the content again.
    val ready = waitFor?.collectAsState()?.value ?: true
    var minElapsed by remember { mutableStateOf(false) }
    // Kept across recompositions so the logged time counts from the first composition.
    val mountTime = remember { Clock.System.now().toEpochMilliseconds() }

    // Keyed on Unit, so it runs once per entry into composition. minElapsed is never reset
    // afterwards.
    LaunchedEffect(Unit) {
        Logger.i("Launch", "LaunchSplash MOUNTED (\"$message\")")
        delay(minDurationMs)
        minElapsed = true
    }
    val open = ready && minElapsed

    // Logs each time open turns true. For example, if the flow is ready at 200ms, the default
    // 600ms minimum still applies, so it logs about 600ms.
    LaunchedEffect(open) {
        if (open) {
            val elapsed = Clock.System.now().toEpochMilliseconds() - mountTime
            Logger.i("Launch", "LaunchSplash dismissed after ${elapsed}ms (\"$message\")")
        }
    }

    if (open) {
        content()
    } else {
        Box(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                SeldaroLogoMark(size = 56.dp)
                Text(
                    "Seldaro AI",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                CircularProgressIndicator(
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(28.dp),
                    strokeWidth = 2.5.dp,
                )
                Text(
                    message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows the sign-in screen. Once the user signs in, the session is saved to [storage]
 * and [onAuthenticated] is called.
 */
@Composable
private fun AuthGate(
    storage: CredentialStorage,
    config: AuthUiConfig,
    onAuthenticated: (AuthSession) -> Unit,
) {
    // A centered card of bounded width and height on a full-screen background.
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(0.9f)
                    .widthIn(max = 480.dp)
                    .fillMaxHeight(0.9f)
                    .heightIn(max = 700.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The tokens and user id are written before onAuthenticated runs, so the callback can
            // rely on them already being in storage. Anything thrown while reading the auth state
            // or encoding the user is swallowed by runCatching and never stops onAuthenticated
            // from being called. If the shared state is not Authenticated at this moment,
            // "user_json" is not written at all. Errors reported by AuthScreen are only logged and
            // leave the user on this screen.
            AuthScreen(
                onAuthenticated = { session ->
                    storage.set("access_token", session.accessToken)
                    storage.set("refresh_token", session.refreshToken)
                    storage.set("user_id", session.userId)
                    // Best effort: cache the signed-in user's profile if it is available.
                    runCatching {
                        (AuthHandler.shared().authState.value as? AuthState.Authenticated)
                            ?.user
                            ?.let { user ->
                                storage.set(
                                    "user_json",
                                    AppJson.json.encodeToString(
                                        SeldaroUser.serializer(),
                                        user,
                                    ),
                                )
                            }
                    }
                    onAuthenticated(session)
                },
                onError = { msg ->
                    Logger.e("AuthGate", "AuthScreen reported error: $msg")
                },
                config = config,
            )
        }
    }
}

// Current appearance together with the setter that changes it.
private val LocalAppearance: ProvidableCompositionLocal<Pair<AppAppearance, (AppAppearance) -> Unit>> =
    staticCompositionLocalOf { AppAppearance.System to {} }

@Composable
private fun AiMainContent() {
    LaunchedEffect(Unit) { Logger.i("Launch", "AiMainContent first composition reached") }
    val controller = rememberNavController()
    val entry = controller.currentBackStackEntryAsState().value
    val route = entry?.destination?.route
    val item = toSidebarItem(route)

    // Apply a deep link captured before the first composition, falling back to
    // the code home when navigating to it fails.
    LaunchedEffect(Unit) {
        // Runs once per composition of this screen. The pending link is consumed here, so a later
        // recomposition never applies it again.
        val browserTarget = PendingDeepLink.consumeInitial()
        if (browserTarget != null) {
            // The two branches look alike but call different navigate overloads, one taking a
            // string route and one a typed route. That is why they stay separate.
            val result = when (browserTarget) {
                is WebNavTarget.StringRoute -> runCatching { controller.navigate(browserTarget.route) { launchSingleTop = true } }
                is WebNavTarget.TypedRoute -> runCatching { controller.navigate(browserTarget.route) { launchSingleTop = true } }
            }
            // Any failure to navigate to the link, such as an unknown route, sends the user to the
            // code home instead.
            result.onFailure {
                controller.navigate(AiRoute.CodeHome) { launchSingleTop = true }
            }
        }
    }
    // Remembered per controller so the callbacks built from it stay stable across recompositions.
    val navigate = remember(controller) {
        { target: SidebarItem -> controller.navigate(toRoute(target)) { launchSingleTop = true } }
    }

    val registry: ServerHealthRegistry = koinInject()
    val control: ServerControl = koinInject()
    val state = registry.snapshot.collectAsState()
    // A failure of either the MCP server or the local API server counts as a server error.
    val hasServerError = state.value.mcpServer == ServerState.Failed ||
        state.value.localApiServer == ServerState.Failed

    // The training environment and this screen's training strip handle.
    val environment = rememberTrainingEnvironment(rememberHubLookup())
    val goToTraining = remember(navigate) { { navigate(SidebarItem.TRAINING) } }
    val stripHandle = rememberTrainingStrip(environment, goToTraining)
    val renderedContent: @Composable () -> Unit = {
        aiMainContentBody(navigate, stripHandle, state)
    }

    val commandRegistry: CommandRegistry = koinInject()
    val storage: com.seldaro.ai.platform.CredentialStorage = koinInject()
    val capabilities: PlatformCapabilities = koinInject()
    val appViewModel: AppViewModel = koinViewModel()
    val fileSystem: com.seldaro.ai.platform.FileSystem = koinInject()
    val workspaceState: com.seldaro.ai.workspace.WorkspaceState = koinInject()
    val agentViewModel: AgentViewModel = koinInject()
    val scope = rememberCoroutineScope()
    val copyToClipboard = com.seldaro.ai.platform.rememberClipboardCopy()
    // Only the setter is used here, by the appearance commands.
    val (_, setAppearance) = LocalAppearance.current
    val paletteVisible = remember { mutableStateOf(false) }

    // Training requests open the training section; "send to agent" switches to
    // the local provider, selects the model and opens the agent.
    val onTrainingRequested = remember(navigate) { { navigate(SidebarItem.TRAINING) } }
    // The provider is switched before the model is selected, so the model id is chosen under the
    // local provider.
    val onModelSelected = remember(navigate, agentViewModel) {
        { modelId: String ->
            agentViewModel.switchProvider("seldaro-local")
            agentViewModel.selectModel(modelId)
            navigate(SidebarItem.AGENT)
        }
    }
    TrainingRequestRouter(onTrainingRequested, onModelSelected)

    val targetsRepo = environment.targets
    // When there is no targets repository, a remembered empty flow stands in. This gives
    // collectAsState the same flow on every recomposition instead of a new one each time.
    val targets = targetsRepo?.targets ?: remember { MutableStateFlow(emptyList<TrainingTarget>()) }
    val isPaletteAvailable = com.seldaro.ai.ui.screens.training.trainingPaletteEnabled(
        environment,
        targets.collectAsState().value,
    )
    LaunchedEffect(Unit) {
        com.seldaro.ai.platform.GlobalShortcuts.events.collect { event ->
            when (event) {
                // The palette shortcut toggles the palette. Quick open only ever shows it.
                GlobalShortcut.CommandPalette ->
                    paletteVisible.value = !paletteVisible.value
                // The agent screen is opened before the new conversation starts.
                GlobalShortcut.NewChat -> {
                    navigate(com.seldaro.ai.ui.navigation.SidebarItem.AGENT)
                    agentViewModel.startNewConversation()
                }
                GlobalShortcut.QuickOpen ->
                    paletteVisible.value = true
                GlobalShortcut.ToggleTerminal -> {
                    navigate(com.seldaro.ai.ui.navigation.SidebarItem.TERMINAL)
                }
                GlobalShortcut.CtrlS -> {
                    val activeId = workspaceState.activeDocId.value
                    if (activeId != null) {
                        val activeDoc = workspaceState.openDocs.value.find { it.id == activeId }
                        // Saving happens only when there is an active document that is dirty and
                        // has a non-empty path. Otherwise Ctrl+S does nothing.
                        if (activeDoc != null && activeDoc.isDirty && !activeDoc.filePath.isNullOrEmpty()) {
                            // Content and path are captured before the launch, so the write uses
                            // the document as it was when the key was pressed.
                            val content = activeDoc.content
                            val path = activeDoc.filePath
                            scope.launch {
                                try {
                                    // Backslashes are converted only to find the parent folder.
                                    // For example, "C:\a\b.txt" gives dirPath "C:/a", while a bare
                                    // "b.txt" gives "" and no folder is created. The write itself
                                    // still uses the original path.
                                    val normalizedPath = path.replace("\\", "/")
                                    val dirPath = normalizedPath.substringBeforeLast("/", "")
                                    if (dirPath.isNotEmpty()) fileSystem.createDirectory(dirPath)
                                    fileSystem.writeFile(path, content)
                                    // The document is marked clean only after the write succeeds.
                                    // If the write throws, the document stays dirty and the error
                                    // is only logged.
                                    workspaceState.markClean(activeId)
                                } catch (e: Exception) {
                                    com.seldaro.ai.platform.Logger.e("AppShell", "Failed to save file on Ctrl+S", e)
                                }
                            }
                        }
                    }
                }
                // Fold/unfold requests are forwarded to the agent view model.
                GlobalShortcut.Fold -> {
                    agentViewModel.requestFold()
                }
                GlobalShortcut.Unfold -> {
                    agentViewModel.requestUnfold()
                }
                else -> {}
            }
        }
    }

    // Palette commands: the registry's navigation commands, the MCP actions
    // where an MCP server exists, the training commands and the app actions.
    val commands = remember(capabilities, isPaletteAvailable) {
        val extraCommands = buildList {
            if (capabilities.hasMcpServer) {
                add(
                    PaletteCommand(
                        id = "action.copy_mcp_url",
                        label = "Copy MCP server URL",
                        category = "Actions",
                        keywords = "mcp connect url server",
                        action = { copyToClipboard("http://localhost:19281/") },
                    ),
                )
                add(
                    PaletteCommand(
                        id = "action.copy_mcp_token",
                        label = "Copy MCP bearer token",
                        category = "Actions",
                        keywords = "mcp auth bearer token secret",
                        action = {
                            val token = storage.get("mcp_bearer_token")
                            if (token != null) copyToClipboard(token)
                        },
                    ),
                )
            }
        }
        val remoteCommands = TrainingShell.paletteCommands(
            available = isPaletteAvailable,
            snapshotOf = { environment.controllerFor(TrainingHost.Local).jobs.value },
            navigate = { navigate(com.seldaro.ai.ui.navigation.SidebarItem.TRAINING) },
        )
        commandRegistry.navigationCommands(navigate) + extraCommands + remoteCommands + listOf(
            PaletteCommand(id = "action.reindex_all", label = "Re-index all projects", category = "Actions", keywords = "refresh rebuild index scan", action = { appViewModel.reindexAllDirectories() }),
            PaletteCommand(id = "action.appearance_light", label = "Appearance: Light", category = "Actions", keywords = "theme light mode", action = { setAppearance(AppAppearance.Light) }),
            PaletteCommand(id = "action.appearance_dark", label = "Appearance: Dark", category = "Actions", keywords = "theme dark mode", action = { setAppearance(AppAppearance.Dark) }),
            PaletteCommand(id = "action.appearance_system", label = "Appearance: System", category = "Actions", keywords = "theme system follow os", action = { setAppearance(AppAppearance.System) }),
        )
    }
    // Recent ids are read once, on the first composition.
    val paletteRecentIds = remember { mutableStateOf(commandRegistry.recentIds()) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        mainBoxContent(
            commands = commands,
            commandRegistry = commandRegistry,
            control = control,
            item = item,
            navigate = navigate,
            hasServerError = hasServerError,
            renderedContent = renderedContent,
            state = state,
            paletteVisible = paletteVisible,
            controller = controller,
            paletteRecentIds = paletteRecentIds,
        )
    }
}

@Composable
private fun ServerStatusBar(
    onSelect: (SidebarItem) -> Unit,
    strip: TrainingStripHandle,
    healthState: State<ServerHealthSnapshot>,
) {
    // Reading the value here ties recomposition of this bar to health changes only.
    val snapshot = healthState.value
    ServerStatusStrip(
        snapshot = snapshot,
        onRecoverClick = { onSelect(SidebarItem.MCP_CONTROL) },
        activeJob = strip.state,
        onOpenJob = strip.open,
    )
}

/** Adaptive main pane: a master-detail sidebar/pane at regular widths, the compact shell on
 *  narrow windows. The decision is made per window from the [BoxWithConstraintsScope]
 *  constraints. */
@Composable
private fun BoxWithConstraintsScope.AdaptiveMainContent(
    commands: List<PaletteCommand>,
    registry: CommandRegistry,
    control: ServerControl,
    selected: SidebarItem,
    onSelect: (SidebarItem) -> Unit,
    showLabels: Boolean,
    trailingContent: @Composable () -> Unit,
    healthState: State<ServerHealthSnapshot>,
    paletteOpenState: MutableState<Boolean>,
    navController: NavHostController,
    recentIdsState: MutableState<List<String>>,
) {
    // These delegate to state hoisted by the caller, so the palette's open flag and recent list
    // survive a switch between the compact and regular layouts. In onRun the palette closes before
    // perform runs, so a command that reopens it is not undone by the close.
    var paletteOpen by paletteOpenState
    var recentIds by recentIdsState

    val compact = rememberIsCompact()

    // The palette is emitted after this column, so it draws over whichever shell is showing.
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // The banner sits above both layouts, so incidents show at every width.
        IncidentBanner(healthState.value, control)
        if (compact) {
            CompactShell(
                selected = selected,
                onSelect = onSelect,
                onOpenPalette = { paletteOpen = true },
                showLabels,
                trailingContent,
            ) { contentModifier ->
                DetailPane(
                    navController = navController,
                    onSelect = onSelect,
                    modifier = contentModifier,
                )
            }
        } else {
            // weight(1f) gives the row only the height left below the banner.
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Sidebar + the selected module — a proper master-detail layout.
                Sidebar(
                    selected = selected,
                    onSelect = onSelect,
                    onOpenPalette = { paletteOpen = true },
                    expanded = true,
                    modifier = Modifier.width(sidebarWidth).fillMaxHeight(),
                    trailingContent,
                )
                // The sidebar keeps a fixed width; the detail pane's weight takes all remaining
                // width beside the hairline.
                ShellHairline(Modifier.fillMaxHeight())
                DetailPane(
                    navController = navController,
                    onSelect = onSelect,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
    }

    // ── Command palette ─────────────────────────────────────
    CommandPalette(
        open = paletteOpen,
        commands = commands,
        recentIds = recentIds,
        onClose = { paletteOpen = false },
        onRun = { command ->
            registry.recordRecent(command.id)
            recentIds = registry.recentIds()
            paletteOpen = false
            command.perform()
        },
        compact = compact,
    )
}

// Injects the app services and builds the surface that hosts the detail content.
@Composable
private fun DetailPane(
    controller: NavHostController,
    onNavigate: (SidebarItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val repository = koinInject<AppDataRepository>()
    val fileSystem = koinInject<FileSystem>()
    val credentialStorage = koinInject<CredentialStorage>()
    val providerRegistry = koinInject<AIProviderRegistry>()
    val toolDispatcher = koinInject<ToolDispatcher>()
    val mcpMetrics = koinInject<McpMetrics>()
    val promptRegistry = koinInject<PromptRegistry>()
    val resourceProvider = koinInject<McpResourceProvider>()
    val gitAnalyzer = koinInject<GitAnalyzer>()
    val ollamaProvider = koinInject<OllamaProvider>()
    val serverHealthRegistry = koinInject<ServerHealthRegistry>()
    val serverControl = koinInject<ServerControl>()
    // Collecting here recomposes the whole pane whenever the registry publishes a new snapshot,
    // whichever screen is shown.
    val serverSnapshots by serverHealthRegistry.snapshot.collectAsState()
    val telemetry = koinInject<Telemetry>()
    val localModelManager = koinInject<LocalModelManager>()
    // Pulls launched from this scope are cancelled when the pane leaves composition.
    val scope = rememberCoroutineScope()
    var currentPair by remember { mutableStateOf<Pair<String, Int>?>(null) }

    Surface(
        modifier = modifier,
        color = MaterialTheme.colorScheme.background,

    ) {
        // Only the screen for the current sidebar item is composed.
        when (controller.current) {
            SidebarItem.Chat -> DashboardScreen()
            SidebarItem.Ai -> AiProvidersScreen(providerRegistry, credentialStorage)
            // A model counts as present only on an exact string match against the provider's
            // cached names.
            SidebarItem.Databases ->
                DatabasesScreen(
                    repository = repository,
                    localModelManager = null,
                    ollamaHasModel = { modelId -> ollamaProvider.cachedModelNames().any { it == modelId } },
                    onPullOllama = { modelId ->
                        scope.launch {
                            // Progress starts at zero for the requested model, and each label the
                            // pull reports is applied to a copy of it.
                            val running = com.seldaro.ai.indexer.Indexer.IndexProgress(modelId, 0L)
                            // Any failure of the pull is caught here, so it never escapes the
                            // launched coroutine.
                            runCatching { ollamaProvider.ensureModel(modelId) { running.copy(label = it) } }
                        }
                    },
                )

            SidebarItem.Servers ->
                ServersScreen(
                    registry = serverHealthRegistry,
                    control = serverControl,
                    onPing = { id -> System.currentTimeMillis().let { serverHealthRegistry.ping(id, it) } },
                )

            SidebarItem.Mcp -> McpServerScreen(metrics = mcpMetrics)
            SidebarItem.Git ->
                GitScreen(
                    analyzer = gitAnalyzer,
                    fileSystem = fileSystem,
                    projectRoot = "",
                )

            SidebarItem.Security -> SecurityScreen(repository = repository)
            SidebarItem.Performance -> LoggingScreen(telemetry)
            SidebarItem.Settings -> SettingsScreen(credentialStorage, localModelManager)
        }
    }
}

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
