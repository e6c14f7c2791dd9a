/*
 * Builds the root Compose UI and the main application shell. App reads the stored appearance from
 * Settings, works out dark mode from it, and provides the appearance value and its setter through
 * LocalAppearance before drawing the theme and navigation. Around the shell sit gates: a version
 * gate driven by a remote policy, a timed launch splash, and a sign-in gate that writes session
 * keys into credential storage; performSignOut deletes those same keys. AiMainContent owns the nav
 * controller, server health, training strip, global shortcuts and palette commands, and
 * AdaptiveMainContent chooses a compact or sidebar layout around DetailPane's NavHost.
 */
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
import com.seldaro.ai.ui.shell.SidebarWidth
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

    // The state is created once from the "app_appearance" entry and is not keyed, so later writes
    // to Settings from outside this composable are not read back. A null from getStringOrNull,
    // meaning nothing was ever stored, is passed to appAppearanceFromKey unchanged.
    val appearance = remember { mutableStateOf(appAppearanceFromKey(settings.getStringOrNull("app_appearance"))) }
    // The setter updates the in-memory state and writes the storage key in one step, so the next
    // launch starts with the appearance the user chose. It is keyed on settings, so a new Settings
    // instance gets a new lambda that writes to that instance.
    val onAppearanceChange = remember(settings) {
        { newAppearance: AppAppearance ->
            appearance.value = newAppearance
            settings.putString("app_appearance", newAppearance.storageKey)
        }
    }
    // System asks the platform each time this recomposes, so a change in the OS theme flips isDark
    // while Light and Dark stay fixed.
    val isDark = when (appearance.value) {
        AppAppearance.System -> isSystemInDarkTheme()
        AppAppearance.Light  -> false
        AppAppearance.Dark   -> true
    }
    // The value and the setter travel together as a pair, so a reader such as the Account screen
    // or the palette can both show and change the appearance. This is a static local, so a new
    // appearance recomposes the whole provided subtree.
    CompositionLocalProvider(LocalAppearance provides (appearance.value to onAppearanceChange)) {
        SeldaroAITheme(darkTheme = isDark) {
            AppNavigation()
        }
    }
}

/** The app's root view, as the platform entry point (MainActivity) hosts it. */
@Composable
fun MainViewController() {
    // This delegates straight to App, so the appearance state, theme and navigation are set up the
    // same way whatever hosts the view.
    App()
}

/**
 * The default value throws, so reading this local outside App's provider fails at once with the
 * message below instead of using a silent fallback. AiMainContent reads only the setter, and the
 * Account destination reads both halves.
 */
private val LocalAppearance =
    staticCompositionLocalOf<Pair<AppAppearance, (AppAppearance) -> Unit>> {
        error("LocalAppearance not provided — wrap content in CompositionLocalProvider inside App().")
    }

/**
 * Provides (isGuest, setIsGuest).
 */
val LocalGuestState: ProvidableCompositionLocal<Pair<Boolean, (Boolean) -> Unit>> =
    staticCompositionLocalOf {
        // As with LocalAppearance, any read with no provider above it throws. The Profile and
        // Account destinations read it to get the setter that clears guest mode.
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
 * Each step runs inside its own runCatching, so a failing logout or a failing delete is only
 * logged, and every remaining key is still deleted. The guest flag is always cleared last. The
 * four keys match the ones AuthGate writes on sign-in, including user_json, which AuthGate writes
 * only on a best-effort basis.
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

/** The app's root content: the gates and the main shell, with the version badge drawn over them. */
@Composable
private fun AppNavigation() {
    // All visible content comes from appContent, and WithVersionBadge draws the badge over it.
    WithVersionBadge(appContent)
}

/**
 * Gates [content] on the app policy: below its minimum version the app shows only an update
 * notice; below the recommended version it shows a notice above [content].
 */
@Composable
internal fun VersionGateHost(content: @Composable () -> Unit) {
    // effective is collected as state, so a refresh that lands after the first frame recomposes
    // this gate. The app can therefore move from Allowed to UpdateRequired or UpdateRecommended
    // while it is running.
    val policyService = koinInject<RemoteAppPolicyService>()
    val policy by policyService.effective.collectAsState()
    // The refresh starts once per policy service instance. Until it finishes, the gate decides
    // using whatever policy effective already holds.
    LaunchedEffect(policyService) { policyService.refresh() }
    // The running version is compared against both thresholds, and one of three outcomes is
    // chosen. For example, with a minimum of 2.0 and a recommended version of 2.3, version 1.9
    // gets UpdateRequired, 2.1 gets UpdateRecommended and 2.3 gets Allowed, assuming VersionGate
    // orders versions that way.
    when (VersionGate.check(SeldaroAiIdentity.VERSION_NAME, policy.minVersion, policy.recommendedVersion)) {
        // In this case content is not composed at all, so nothing inside it starts or runs while
        // the update notice is shown.
        GateResult.UpdateRequired -> Box(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Update required", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "This version (${SeldaroAiIdentity.VERSION_NAME}) is no longer supported. " +
                        "Please install version ${policy.minVersion} or later.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The policy's notice line appears only when the policy carries one.
                policy.notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        // The banner sits above content, and content keeps the rest of the height.
        GateResult.UpdateRecommended -> Column(Modifier.fillMaxSize()) {
            // A notice from the policy replaces the default "newer version" text instead of
            // appearing next to it.
            Text(
                policy.notice ?: "A newer version (${policy.recommendedVersion}) is available.",
                modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
            // weight(1f) gives content only the height left after the banner. A fillMaxSize child
            // therefore cannot push the banner off screen.
            Box(Modifier.weight(1f)) { content() }
        }
        // Content is composed directly, with no wrapper layout added.
        GateResult.Allowed -> content()
    }
}

// ─── Constants ────────────────────────────────────────────────────────────────

/**
 * The provider ID of the local AI backend.
 */
private const val SELDARO_LOCAL_PROVIDER_ID = "seldaro-local"

// ─── Workspace config ────────────────────────────────────────────────────────

internal val aiWorkspaceConfig = WorkspaceUiConfig(
    tagline = "Seldaro AI",
    strings = WorkspaceUiStrings(
        typeTitle = "What kind of workspace is this?",
        typeSubtitle = "We'll set up your AI preferences based on your answer.",
        detailsTitle = "Set up your workspace",
        detailsSubtitle = "You can change this later from settings.",
        nameLabel = "Workspace name",
        nameHint = "e.g. Acme Research Lab",
        detailsContinue = "Create workspace",
        completeTitle = "Workspace ready!",
        completeSubtitle = "Your AI workspace is configured.",
        completeAction = "Open Workspace",
    ),
)

/**
 * Shows a branded splash (logo, progress indicator and a loading line) until [waitFor]
 * emits `true` AND [minDurationMs] has elapsed, then reveals [content].
 * A null [waitFor] counts as ready, so only the minimum duration gates the content.
 */
@Composable
internal fun LaunchSplash(
    message: String = "Seldaro AI is loading…",
    waitFor: StateFlow<Boolean>? = null,
    minDurationMs: Long = 600L,
    content: @Composable () -> Unit,
) {
    // A null waitFor counts as ready. Otherwise collectAsState starts from the flow's current
    // value and recomposes on every new emission.
    val ready = waitFor?.collectAsState()?.value ?: true
    // This flag flips to true once, when the minimum delay has run out.
    var minElapsed by remember { mutableStateOf(false) }
    // The mount time is captured once so the dismissal log can report the total wait.
    val mountTime = remember { Clock.System.now().toEpochMilliseconds() }

    // This effect is keyed on Unit, so it runs once for each time the splash enters composition.
    // If the splash leaves composition before the delay ends, the delay is cancelled and
    // minElapsed stays false.
    LaunchedEffect(Unit) {
        Logger.i("Launch", "LaunchSplash MOUNTED (\"$message\")")
        delay(minDurationMs)
        minElapsed = true
    }
    // Both conditions must hold. With a 600 ms minimum: if waitFor turns true at 100 ms, content
    // opens at 600 ms; if it turns true at 1500 ms, content opens at 1500 ms.
    val open = ready && minElapsed

    // open is not latched. If waitFor later emits false, the splash comes back and content leaves
    // composition. Each time open becomes true again, the elapsed time since mount is logged
    // again.
    LaunchedEffect(open) {
        if (open) {
            val elapsed = Clock.System.now().toEpochMilliseconds() - mountTime
            Logger.i("Launch", "LaunchSplash dismissed after ${elapsed}ms (\"$message\")")
        }
    }

    // Content is composed only while open is true. State created inside content therefore starts
    // fresh after the splash has been shown again.
    if (open) {
        content()
    } else {
        // A full-screen box in the background colour centres a column holding the logo, the name,
        // a spinner and the message, spaced 20 dp apart.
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
internal fun AuthGate(
    storage: CredentialStorage,
    config: AuthUiConfig,
    onAuthenticated: (AuthSession) -> Unit,
) {
    // A centered card of bounded width and height on a full-screen background.
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // The card takes 90% of each dimension but is capped at 480 by 700 dp. A window 1000 dp
        // wide gives a 480 dp card, and one 400 dp wide gives a 360 dp card.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(0.9f)
                    .widthIn(max = 480.dp)
                    .fillMaxHeight(0.9f)
                    .heightIn(max = 700.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The three session keys are written before onAuthenticated runs, so the callback can
            // already read them from storage. user_json is written only when the auth state is
            // Authenticated at that moment. Any failure while encoding or storing it is dropped
            // silently and does not block the callback.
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


/**
 * Assembles the signed-in shell. It owns the single nav controller, works out the highlighted
 * sidebar item from the current route, gathers server health, the training strip, shortcuts and
 * palette commands, and passes them all to AdaptiveMainContent. The controller and the navigate
 * lambda are shared with DetailPane's NavHost, the shortcut collector and the palette, so every
 * path drives the same back stack.
 */
@Composable
internal fun AiMainContent() {
    // This log is written once, when the shell is first composed.
    LaunchedEffect(Unit) { Logger.i("Launch", "AiMainContent first composition reached") }
    // This one controller is shared by the sidebar, the palette, the shortcuts, the deep-link
    // handling and DetailPane's NavHost.
    val controller = rememberNavController()
    // Reading the current entry as state makes the shell recompose on every navigation, so the
    // sidebar selection follows the route. A null route, seen before the graph is set, is still
    // passed to toSidebarItem.
    val entry = controller.currentBackStackEntryAsState().value
    val route = entry?.destination?.route
    val item = route.toSidebarItem()

    // Apply a deep link captured before the first composition, falling back to
    // the code home when navigating to it fails.
    LaunchedEffect(Unit) {
        // This runs once on first composition. A null target leaves the NavHost on its start
        // destination. Both route kinds navigate with launchSingleTop, so a target equal to the
        // current top is not stacked twice. An exception thrown by navigate is caught and triggers
        // the CodeHome fallback.
        val browserTarget = PendingDeepLink.consumeInitial()
        if (browserTarget != null) {
            val result = when (browserTarget) {
                is WebNavTarget.StringRoute -> runCatching { controller.navigate(browserTarget.route) { launchSingleTop = true } }
                is WebNavTarget.TypedRoute -> runCatching { controller.navigate(browserTarget.route) { launchSingleTop = true } }
            }
            result.onFailure {
                controller.navigate(AiRoute.CodeHome) { launchSingleTop = true }
            }
        }
    }
    // The lambda is remembered per controller, so it stays stable for the keyed remembers below.
    // launchSingleTop means selecting the current item again does not push a duplicate entry.
    val navigate = remember(controller) {
        { target: SidebarItem -> controller.navigate(target.toRoute()) { launchSingleTop = true } }
    }

    // The snapshot is collected here as a State and passed down, so each child reads .value in its
    // own scope.
    val registry: ServerHealthRegistry = koinInject()
    val control: ServerControl = koinInject()
    val state = registry.snapshot.collectAsState()
    // Only a Failed state on either the MCP server or the local API server counts as an incident.
    // Every other state of either server leaves the flag false.
    val hasServerError = state.value.mcpServer == ServerState.Failed ||
        state.value.localApiServer == ServerState.Failed

    // The training environment and this screen's training strip handle.
    val environment = rememberTrainingEnvironment(rememberHubLookup())
    // The goToTraining lambda is remembered on navigate, so it stays stable as long as the
    // controller does.
    val goToTraining = remember(navigate) { { navigate(SidebarItem.TRAINING) } }
    // The strip handle receives goToTraining, so the strip can open the training section.
    val stripHandle = rememberTrainingStrip(environment, goToTraining)
    // The status bar lambda reads state only when it runs. It is passed down as the footer of the
    // sidebar or as the strip of the compact shell.
    val statusBar: @Composable () -> Unit = {
        ServerStatusBar(navigate, stripHandle, state)
    }

    // The command registry builds the navigation commands and keeps the recent list that the
    // palette shows.
    val commandRegistry: CommandRegistry = koinInject()
    val storage: com.seldaro.ai.platform.CredentialStorage = koinInject()
    val capabilities: PlatformCapabilities = koinInject()
    // This app view model backs the re-index palette action and the shortcut collector.
    val appViewModel: AppViewModel = koinViewModel()
    val fileSystem: com.seldaro.ai.platform.FileSystem = koinInject()
    val workspaceState: com.seldaro.ai.workspace.WorkspaceState = koinInject()
    // The agent view model is shared by the "send to agent" route and the shortcut collector.
    val agentViewModel: AgentViewModel = koinInject()
    val scope = rememberCoroutineScope()
    val copyToClipboard = com.seldaro.ai.platform.rememberClipboardCopy()
    // Only the setter is taken. The palette's appearance commands call it, which also writes the
    // choice to Settings through App's callback.
    val (_, setAppearance) = LocalAppearance.current
    // One MutableState is shared by the shortcut collector and AdaptiveMainContent, so a shortcut
    // and the palette's own dismiss change the same visibility flag.
    val paletteVisible = remember { mutableStateOf(false) }

    // Training requests open the training section; "send to agent" switches to
    // the local provider, selects the model and opens the agent.
    val onTrainingRequested = remember(navigate) { { navigate(SidebarItem.TRAINING) } }
    // The provider is switched first and the model selected second, so the model id is chosen
    // while the local provider is active. Only after that does the agent screen open.
    val onModelSelected = remember(navigate, agentViewModel) {
        { modelId: String ->
            agentViewModel.switchProvider("seldaro-local")
            agentViewModel.selectModel(modelId)
            navigate(SidebarItem.AGENT)
        }
    }
    // The router links training requests and model selections to the two callbacks above.
    TrainingRequestRouter(onTrainingRequested, onModelSelected)

    val targetsRepo = environment.targets
    // With no targets repository, an empty-list flow remembered across recompositions is collected
    // instead, so the palette check sees no targets.
    val targets = targetsRepo?.targets ?: remember { MutableStateFlow(emptyList<TrainingTarget>()) }
    // Palette availability is recomputed on every recomposition from the environment and the
    // current targets. When it changes, the command list below is rebuilt.
    val isPaletteAvailable = com.seldaro.ai.ui.screens.training.trainingPaletteEnabled(
        environment,
        targets.collectAsState().value,
    )
    // This effect is keyed on Unit, so one collector is built from the values of the first
    // composition and runs for as long as the shell stays composed. navigate and paletteVisible
    // are remembered, so they stay valid for that whole time.
    LaunchedEffect(Unit) {
        com.seldaro.ai.platform.GlobalShortcuts.events.collect(
            GlobalShortcutCollector(
                navigate, agentViewModel, capabilities, appViewModel, scope, paletteVisible, fileSystem, workspaceState,
            ),
        )
    }

    // Palette commands: the registry's navigation commands, the MCP actions
    // where an MCP server exists, the training commands and the app actions.
    val commands = remember(capabilities, isPaletteAvailable) {
        // The list is rebuilt only when capabilities or isPaletteAvailable change. Other captured
        // values, such as storage, appViewModel and setAppearance, are the ones present at the
        // last rebuild. The two MCP actions are added only when the platform reports an MCP
        // server.
        val extraCommands = buildList {
            if (capabilities.hasMcpServer) {
                // The copy-URL command copies a fixed address string.
                add(
                    PaletteCommand(id = "action.copy_mcp_url", title = "Copy MCP server URL", group = "Actions", keywords = "mcp connect url server", perform = { copyToClipboard("http://localhost:19281/") },
                    ),
                )
                // The token is read from storage when the command runs, not when the list is
                // built, so a token stored later is still copied. When no token is stored, nothing
                // is copied.
                add(
                    PaletteCommand(id = "action.copy_mcp_token", title = "Copy MCP bearer token", group = "Actions", keywords = "mcp auth bearer token secret", perform = {
                            val token = storage.get("mcp_bearer_token")
                            if (token != null) copyToClipboard(token)
                        },
                    ),
                )
            }
        }
        // jobs is a lambda, so the local controller's job list is read when the palette asks for
        // it, not when the list is built.
        val remoteCommands = TrainingShell.paletteCommands(
            enabled = isPaletteAvailable,
            jobs = { environment.controllerFor(TrainingHost.Local).jobs.value },
            openTraining = { navigate(com.seldaro.ai.ui.navigation.SidebarItem.TRAINING) },
        )
        // The final order is: navigation commands, MCP actions, training commands, then the
        // re-index and appearance actions.
        commandRegistry.navigationCommands(navigate) + extraCommands + remoteCommands + listOf(
            PaletteCommand(id = "action.reindex_all", title = "Re-index all projects", group = "Actions", keywords = "refresh rebuild index scan", perform = { appViewModel.reindexAllDirectories() }),
            PaletteCommand(id = "action.appearance_light", title = "Appearance: Light", group = "Actions", keywords = "theme light mode", perform = { setAppearance(AppAppearance.Light) }),
            PaletteCommand(id = "action.appearance_dark", title = "Appearance: Dark", group = "Actions", keywords = "theme dark mode", perform = { setAppearance(AppAppearance.Dark) }),
            PaletteCommand(id = "action.appearance_system", title = "Appearance: System", group = "Actions", keywords = "theme system follow os", perform = { setAppearance(AppAppearance.System) }),
        )
    }
    // The recent ids are read from the registry once. After that, AdaptiveMainContent refreshes
    // them after every executed command.
    val paletteRecentIds = remember { mutableStateOf(commandRegistry.recentIds()) }

    // BoxWithConstraints provides the receiver scope that AdaptiveMainContent needs. The compact
    // decision itself comes from rememberIsCompact.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        AdaptiveMainContent(
            commands = commands,
            registry = commandRegistry,
            control = control,
            selected = item,
            onSelect = navigate,
            incidentActive = hasServerError,
            trailingContent = statusBar,
            healthState = state,
            paletteOpenState = paletteVisible,
            navController = controller,
            recentIdsState = paletteRecentIds,
        )
    }
}

/**
 * The health state is read inside this bar rather than in the caller, so a health change
 * recomposes only the bar. Clicking the strip opens MCP control, and clicking a training entry
 * opens that job through the strip handle.
 */
@Composable
private fun ServerStatusBar(
    onSelect: (SidebarItem) -> Unit,
    strip: TrainingStripHandle,
    healthState: State<ServerHealthSnapshot>,
) {
    val snapshot = healthState.value
    ServerStatusStrip(
        snapshot = snapshot,
        onClick = { onSelect(SidebarItem.MCP_CONTROL) },
        training = strip.state,
        onTrainingClick = { jobId -> strip.open(jobId) },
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
    incidentActive: Boolean,
    trailingContent: @Composable () -> Unit,
    healthState: State<ServerHealthSnapshot>,
    paletteOpenState: MutableState<Boolean>,
    navController: NavHostController,
    recentIdsState: MutableState<List<String>>,
) {
    // The delegated vars write through to the shared MutableStates, so closing the palette here
    // clears the same flag that the shortcut collector sets.
    var paletteOpen by paletteOpenState
    // When a command runs, the palette records it as recent, reloads recentIds from the registry,
    // closes, and only then performs the command. A command that navigates or opens a dialog
    // therefore acts with the palette already gone.
    var recentIds by recentIdsState

    // The compact choice comes from rememberIsCompact, not from reading this scope's constraints
    // directly.
    val compact = rememberIsCompact()

    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // The incident banner sits above both layouts and gets the current snapshot and the server
        // control.
        IncidentBanner(healthState.value, control)
        // In compact mode CompactShell supplies the modifier, and the detail pane is drawn inside
        // the shell's content slot.
        if (compact) {
            CompactShell(
                selected = selected,
                onSelect = onSelect,
                onOpenPalette = { paletteOpen = true },
                incidentActive = incidentActive,
                statusStrip = trailingContent,
            ) { contentModifier ->
                DetailPane(
                    navController = navController,
                    onSelect = onSelect,
                    modifier = contentModifier,
                )
            }
        } else {
            // weight(1f) gives the row the height left below the banner, so the sidebar and the
            // pane fill it without overlapping.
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
                    dense = false,
                    modifier = Modifier.width(SidebarWidth).fillMaxHeight(),
                    footer = trailingContent,
                )
                // A thin full-height divider separates the sidebar from the detail pane.
                ShellHairline(Modifier.fillMaxHeight())
                // The detail pane takes all the width the fixed-width sidebar leaves.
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
        visible = paletteOpen,
        commands = commands,
        recentIds = recentIds,
        onDismiss = { paletteOpen = false },
        onExecuted = { command ->
            registry.recordRecent(command.id)
            recentIds = registry.recentIds()
            paletteOpen = false
            command.perform()
        },
        compact = compact,
    )
}

// The detail pane: injects the app services and hosts the navigation graph of the destinations.
@Composable
private fun DetailPane(
    navController: NavHostController,
    onSelect: (SidebarItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every service is injected once here and passed into the destinations, so all screens share
    // the same instances instead of resolving their own.
    val repo = koinInject<AppDataRepository>()
    val fs = koinInject<FileSystem>()
    val creds = koinInject<CredentialStorage>()
    val aiRegistry = koinInject<AIProviderRegistry>()
    val toolDispatcher = koinInject<ToolDispatcher>()
    val mcpMetrics = koinInject<McpMetrics>()
    val promptRegistry = koinInject<PromptRegistry>()
    val mcpResources = koinInject<McpResourceProvider>()
    val gitAnalyzer = koinInject<GitAnalyzer>()
    val ollama = koinInject<OllamaProvider>()
    val serverHealthRegistry = koinInject<ServerHealthRegistry>()
    val serverControl = koinInject<ServerControl>()
    // Server health is collected here as a State and handed to the dashboard, which reads .value
    // when it recomposes.
    val serverHealth = serverHealthRegistry.snapshot.collectAsState()
    val telemetry = koinInject<Telemetry>()
    val modelManager = koinInject<LocalModelManager>()
    // Pulls and restarts launched from this scope are cancelled when the pane leaves composition.
    val appScope = rememberCoroutineScope()
    // The file (and optional line) the editor should open next.
    val editorSelection = remember { mutableStateOf<Pair<String, Int?>?>(null) }
    // The AiRoute-based navigator used by the agent screens. launchSingleTop stops a repeated
    // target from stacking.
    val onNavigate: (AiRoute) -> Unit = remember(navController) {
        { route -> navController.navigate(route) { launchSingleTop = true } }
    }

    // The Surface paints the background behind the pane, so the fading transitions do not show
    // what lies underneath.
    Surface(modifier = modifier, color = MaterialTheme.colorScheme.background) {
    // Screen transitions: a fade plus an 8dp vertical slide on enter,
    // a plain fade on exit.
    val slidePx = with(LocalDensity.current) { 8.dp.roundToPx() }

    // Bind the browser URL to the nav controller.
    com.seldaro.ui.navigation.browser.BindBrowserUrl(navController, com.seldaro.ui.navigation.browser.WebUrlConfig(com.seldaro.ai.ui.navigation.AiRoutePaths.webTable()))

    // tween(150, 30) means 150 ms with a 30 ms delay, so an entering screen starts after the 90 ms
    // exit fade has begun. The positive offset slides it up from below. At a density of 2.0,
    // slidePx is 16 px.
    val forwardIn: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = remember(slidePx) {
        {
            fadeIn(tween(150, 30, LinearOutSlowInEasing)) +
                slideInVertically(tween(150, 30, LinearOutSlowInEasing)) { slidePx }
        }
    }
    val forwardOut: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition =
        remember { { fadeOut(tween(90, easing = FastOutLinearInEasing)) } }
    // On back navigation the entering screen slides in from above, because the offset is negative,
    // and starts without the forward delay.
    val backIn: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = remember(slidePx) {
        {
            fadeIn(tween(150, easing = LinearOutSlowInEasing)) +
                slideInVertically(tween(150, easing = LinearOutSlowInEasing)) { -slidePx }
        }
    }
    val backOut: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition =
        remember { { fadeOut(tween(90, easing = FastOutLinearInEasing)) } }

    // The pop transitions apply on back navigation. All other navigation uses forwardIn and forwardOut.
    NavHost(
        navController = navController,
        startDestination = AiRoute.CodeHome,
        enterTransition = forwardIn,
        exitTransition = forwardOut,
        popEnterTransition = backIn,
        popExitTransition = backOut
    ) {
        // CodeHome is the start destination and navigates through sidebar items.
        composable<AiRoute.CodeHome> {
            CodeHomeScreen(fileSystem = fs, onNavigate = onSelect)
        }
        // The dashboard receives the pane's coroutine scope, so a server restart it launches is
        // cancelled if the pane leaves composition.
        composable<AiRoute.Dashboard> { entry ->
            DashboardDestination(
                aiRegistry, repo, mcpMetrics, serverControl, appScope, onSelect, creds, serverHealth, this, entry,
            )
        }
        composable<AiRoute.Overview> { entry ->
            OverviewDestination(fs, onSelect, this, entry)
        }
        // A search hit first stores the file and line in editorSelection and then switches to the
        // editor, which reads and clears that selection.
        composable<AiRoute.Search> {
            // A search hit opens its file in the editor.
            val openAt: (String, Int) -> Unit = remember(onSelect) {
                { repoPath, line -> openFileInEditor(onSelect, editorSelection, repoPath, line) }
            }
            SearchScreen(onOpenResult = openAt)
        }
        composable<AiRoute.Integrations> {
            com.seldaro.ai.ui.screens.IntegrationsScreen(credentialStorage = creds)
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
            // The sync service is resolved only when this destination is composed, unlike the
            // services injected at the top of the pane.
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
            com.seldaro.ai.ui.screens.McpResourcesScreen(resourceProvider = mcpResources)
        }
        composable<AiRoute.McpTools> {
            com.seldaro.ai.ui.screens.McpToolsRegistryScreen(
                toolDispatcher = toolDispatcher,
                mcpMetrics = mcpMetrics
            )
        }
        composable<AiRoute.McpPrompts> {
            com.seldaro.ai.ui.screens.PromptRegistryScreen(promptRegistry = promptRegistry)
        }
        composable<AiRoute.ContextInspector> {
            com.seldaro.ai.ui.screens.ContextInspectorScreen(
                repository = repo,
                toolDispatcher = toolDispatcher
            )
        }
        // The editor destination receives the shared editorSelection, so selections made from
        // search arrive here.
        composable<AiRoute.Editor> { entry ->
            EditorDestination(repo, fs, editorSelection, this, entry)
        }
        // The agent screens navigate through AiRoute values with onNavigate, not through sidebar
        // items.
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
        // These destinations take ready-made content lambdas instead of inline blocks.
        composable<AiRoute.AgentRuns>(content = agentRunsRoute)
        composable<AiRoute.Marketplace>(content = marketplaceRoute)
        composable<AiRoute.StoreAgent>(content = storeAgentRoute)
        composable<AiRoute.Preview>(content = webPreviewRoute)
        composable<AiRoute.Models>(content = modelsHubRoute)
        composable<AiRoute.Training>(content = trainingRoute)
        composable<AiRoute.Database> {
            com.seldaro.ai.ui.screens.DatabaseBrowserScreen(repository = repo)
        }
        composable<AiRoute.Performance> {
            com.seldaro.ai.ui.screens.PerformanceDashboardScreen(mcpMetrics = mcpMetrics)
        }
        composable<AiRoute.Cost> {
            com.seldaro.ai.ui.screens.CostDashboardScreen(mcpMetrics = mcpMetrics)
        }
        composable<AiRoute.Logs> {
            com.seldaro.ai.ui.screens.LogsDiagnosticsScreen(mcpMetrics = mcpMetrics)
        }
        composable<AiRoute.GatewayCatalog>(content = gatewayCatalogRoute)
        // Signing in from the profile clears the guest flag before popping back. The order lets
        // the screen underneath recompose already out of guest mode.
        composable<AiRoute.Profile> {
            // The guest value is ignored; only its setter is needed to leave guest mode on
            // sign-in.
            val (_, setGuest) = LocalGuestState.current
            ProfileScreen(
                onBack = { navController.popBackStack() },
                onSignInPressed = { setGuest(false); navController.popBackStack() },
            )
        }
        // Account reads the appearance pair, the guest setter, the auth flag and the
        // workspace-setup opener from composition locals. It throws if LocalAppearance or
        // LocalGuestState has no provider.
        composable<AiRoute.Account> {
            val appearance = LocalAppearance.current
            val (_, setGuest) = LocalGuestState.current
            val isAuthenticated = LocalIsAuthenticated.current
            // An explicit owner is required here, and its absence throws with the message below.
            // The owner is passed straight to koinViewModel.
            val vmStore = LocalViewModelStoreOwner.current
                ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
            val appVm: AppViewModel = koinViewModel(viewModelStoreOwner = vmStore)
            val forceWorkspaceSetup = LocalForceWorkspaceSetup.current
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            // This does the same as onCreateWorkspace: it leaves Account first, then reopens workspace
            // setup.
            val onChangeWorkspace: () -> Unit = remember(navController, forceWorkspaceSetup) {
                { navController.popBackStack(); forceWorkspaceSetup() }
            }
            // Both workspace actions pop Account before opening workspace setup, so closing setup
            // does not land back on Account.
            val onCreateWorkspace: () -> Unit = remember(navController, forceWorkspaceSetup) {
                { navController.popBackStack(); forceWorkspaceSetup() }
            }
            val onClearIndex: () -> Unit =
                remember(appVm) { { appVm.clearIndex() } }
            // Notices is pushed on top of Account, so its back action returns to Account.
            val onOpenNotices: () -> Unit =
                remember(navController) { { navController.navigate(AiRoute.Notices) } }
            // performSignOut deletes the stored keys and clears the guest flag before Account is
            // popped, so the screen underneath recomposes already signed out.
            val onSignOut: () -> Unit = remember(creds, setGuest, navController) {
                {
                    performSignOut(creds, setGuest)
                    navController.popBackStack()
                }
            }
            // Signing in from Account only clears the guest flag and pops. No credentials are
            // touched.
            val onSignIn: () -> Unit = remember(setGuest, navController) {
                { setGuest(false); navController.popBackStack() }
            }
            AccountScreen(
                appearance = appearance.first,
                onAppearanceChange = appearance.second,
                onBack = onBack,
                onSwitchWorkspacePressed = onChangeWorkspace,
                onCreateWorkspacePressed = onCreateWorkspace,
                onClearCachePressed = onClearIndex,
                onNoticesPressed = onOpenNotices,
                onSignOutPressed = onSignOut,
                onSignInPressed = onSignIn,
                isAuthenticated = isAuthenticated
            )
        }
        // Settings receives the controller so it can open Notices.
        composable<AiRoute.Settings> { entry ->
            SettingsDestination(navController, ollama, telemetry, modelManager, this, entry)
        }
        // Onboarding is one of the destinations given a ready-made content lambda.
        composable<AiRoute.Onboarding>(content = onboardingRoute)
        // Notices can be opened from Account and from Settings. In both cases back pops to the
        // screen that opened it.
        composable<AiRoute.Notices> {
            // AI notices screen, opened from Account.
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            com.bririria.notices.AiNoticesScreen(onBack = onBack)
        }
    }
}
}

/**
 * nav is used only to push Notices. The other parameters go straight to SettingsScreen.
 */
@Composable
private fun SettingsDestination(
    nav: NavHostController,
    provider: OllamaProvider,
    telemetry: Telemetry,
    localModelManager: LocalModelManager,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // The Notices navigation lambda is remembered per controller, so SettingsScreen gets a stable
    // callback.
    val onOpenNotices = remember(nav) { { nav.navigate(AiRoute.Notices) } }
    SettingsScreen(
        ollamaProvider = provider,
        telemetry = telemetry,
        localModelManager = localModelManager,
        onOpenNotices = onOpenNotices,
    )
}

/**
 * Shows the dashboard with provider health that this destination checks itself, plus server
 * health, index and catch-up progress from AppViewModel. The provider check runs once each time
 * the destination enters composition.
 */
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
    // When the registry is not an AIProviderManager, manager is null. Statuses and latencies then
    // stay empty, but registry.providers is still listed.
    val manager = registry as? AIProviderManager
    // These three states hold the latest check results, the in-progress flag and the finish time,
    // and refreshLatencies fills them through setter lambdas.
    var providerStatuses by remember { mutableStateOf(emptyMap<String, Boolean>()) }
    var isSyncing by remember { mutableStateOf(false) }
    var lastRunMillis by remember { mutableStateOf<Long?>(null) }

    // The check runs once per entry into composition. Leaving the destination cancels a check that
    // is still running.
    LaunchedEffect(Unit) {
        refreshLatencies(manager, { isSyncing = it }, { providerStatuses = it }, { lastRunMillis = it })
    }

    // This value is computed only on recomposition, so it does not tick on its own. For example, a
    // check finished at 10 000 ms and a recomposition at 14 500 ms gives 4, because the division
    // is integer division.
    val secondsSinceLastRun = lastRunMillis?.let { millis ->
        (Clock.System.now().toEpochMilliseconds() - millis) / 1000L
    }

    // Only providers that report a latency appear in the map. The map is empty when manager is
    // null.
    val latenciesMs = manager?.providers?.mapNotNull { provider ->
        manager.getLatency(provider.identifier)?.let { provider.identifier to it }
    }?.toMap().orEmpty()

    // The token is read once per entry into the dashboard. A token stored afterwards shows up only
    // after returning to the dashboard.
    val bearerToken = remember { credentialStorage.get("mcp_bearer_token") }

    // The view model is scoped to the current ViewModelStoreOwner. Its flows are collected below,
    // so each change recomposes the dashboard.
    val appVm: AppViewModel = koinViewModel()
    val autoReindexEnabled by appVm.autoReindexEnabled.collectAsState()
    val autoReindexLastRunAt by appVm.autoReindexLastRunAt.collectAsState()
    val autoReindexPending by appVm.autoReindexPending.collectAsState()
    val directories by appVm.directories.collectAsState()
    val startupCatchUpRunning by appVm.startupCatchUpRunning.collectAsState()
    val startupCatchUpFilesTotal by appVm.startupCatchUpFilesTotal.collectAsState()
    val startupCatchUpFilesProcessed by appVm.startupCatchUpFilesProcessed.collectAsState()

    DashboardScreen(
        repository = appRepository,
        mcpMetrics = metrics,
        providers = registry.providers,
        providerHealth = providerStatuses,
        providerLatencyMs = latenciesMs,
        providersChecking = isSyncing,
        lastHealthCheckSecondsAgo = secondsSinceLastRun,
        serverHealth = serverHealth.value,
        mcpBearerToken = bearerToken,
        onRetryServers = if (serverControl.supportsRestart) ({
            // The restart runs in the pane's scope. When supportsRestart is false, null is passed,
            // so the screen gets no retry action.
            scope.launch { serverControl.restartAll() }
        }) else null,
        autoReindexEnabled = autoReindexEnabled,
        autoReindexLastRunAt = autoReindexLastRunAt,
        autoReindexPending = autoReindexPending,
        indexedProjectCount = directories.size,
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
    // Opening a project sets the workspace first and then shows the agent session, so the session
    // screen finds the project already open.
    val workspaceState: WorkspaceState = koinInject()
    val onOpenProject = remember(workspaceState, onNavigate) {
        { path: String ->
            workspaceState.openProject(path)
            onNavigate(SidebarItem.AGENT_SESSION)
        }
    }
    OverviewScreen(fileSystem = system, onOpenProject = onOpenProject)
}

// Remembers the file (and optional line) to show and switches to the editor.
private fun openFileInEditor(
    onNavigate: (SidebarItem) -> Unit,
    editorSelection: MutableState<Pair<String, Int?>?>,
    fullPath: String,
    line: Int?,
) {
    // The selection is stored before navigating, so the editor's effect finds it on its first
    // composition.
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
    // The effect is keyed on the pending selection. A new pair applies and clears it. The change
    // to null starts the effect again, and it returns early. Choosing the same file twice still
    // works, because the key goes null, then the pair.
    val editorViewModel: EditorViewModel = koinViewModel()
    val pendingSelection = editorSelection.value
    LaunchedEffect(pendingSelection) {
        applyEditorSelection(editorSelection, editorViewModel)
    }
    EditorScreen(repository = appRepository, fileSystem = system)
}

// Checks every provider's availability through [manager] and reports the run's progress, the
// statuses and the time it finished. A null manager reports an empty check.
private suspend fun refreshLatencies(
    manager: AIProviderManager?,
    setSyncing: (Boolean) -> Unit,
    setStatuses: (Map<String, Boolean>) -> Unit,
    setLastRun: (Long) -> Unit,
) {
    // finally resets the syncing flag even when the check throws or is cancelled. Statuses and the
    // finish time are set only when the check returns normally. A null manager yields an empty
    // map.
    setSyncing(true)
    try {
        setStatuses(manager?.checkAllProviders().orEmpty())
        setLastRun(Clock.System.now().toEpochMilliseconds())
    } finally {
        setSyncing(false)
    }
}

// Opens the pending editor selection (file and optional line) and clears it.
private fun applyEditorSelection(
    editorSelection: MutableState<Pair<String, Int?>?>,
    editorViewModel: EditorViewModel,
) {
    // A null selection means there is nothing to open. Clearing after opening keeps the same
    // selection from being applied again on the next run.
    val (path, line) = editorSelection.value ?: return
    editorViewModel.openFileAtLine(path, line)
    editorSelection.value = null
}
