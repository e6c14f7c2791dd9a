package com.seldaro.ai

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.seldaro.ai.commands.CommandRegistry
import com.seldaro.ai.commands.PaletteCommand
import com.seldaro.ai.platform.GlobalShortcut
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.ui.navigation.AiRoute
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.navigation.toRoute
import com.seldaro.ai.ui.navigation.toSidebarItem
import com.seldaro.ai.ui.profile.AppAppearance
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
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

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
