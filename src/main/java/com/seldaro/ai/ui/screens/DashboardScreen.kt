/*
 * Shows the home dashboard. It loads the indexed directories and the file, symbol and chunk totals
 * from the repository into local Compose state, then lays out header, hero, MCP cards, quick
 * paths, health panels and a project list in one scrolling column. Loading runs inside a
 * LaunchedEffect keyed on a retry counter, so the error banner reloads by bumping that counter.
 * The hero project comes from the view-model's active project path matched against the loaded
 * directories. All navigation goes out through the onNavigate callback, and the panels stack or
 * sit side by side depending on the compact check.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.ServerHealthSnapshot
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.rememberIsCompact
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.screens.dashboard.ConnectedClientsCard
import com.seldaro.ai.ui.screens.dashboard.DEV_PATHS
import com.seldaro.ai.ui.screens.dashboard.DashPageHeader
import com.seldaro.ai.ui.screens.dashboard.McpPanel
import com.seldaro.ai.ui.screens.dashboard.NoProjectHero
import com.seldaro.ai.ui.screens.dashboard.ProjectHero
import com.seldaro.ai.ui.screens.dashboard.ProvidersPanel
import com.seldaro.ai.ui.screens.dashboard.QuickConnectCard
import com.seldaro.ai.ui.screens.dashboard.PathCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.workspace.WorkspaceState

import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Overview home screen. Composes a hero card driven by the currently-active
 * project (`AppViewModel.activeProjectPath`), plus quick-path launcher,
 * health panels, and the all-projects list.
 *
 * Server-specific cards are gated on `PlatformCapabilities`; platforms
 * without an MCP server see the “not available” card pointing to the
 * desktop app.
 */
@Composable
fun DashboardScreen(
    repository: AppDataRepository,
    mcpMetrics: McpMetrics,
    modifier: Modifier = Modifier,
    providers: List<AIProvider> = emptyList(),
    providerHealth: Map<String, Boolean> = emptyMap(),
    providerLatencyMs: Map<String, Long> = emptyMap(),
    providersChecking: Boolean = false,
    lastHealthCheckSecondsAgo: Long? = null,
    serverHealth: ServerHealthSnapshot = ServerHealthSnapshot(),
    mcpBearerToken: String? = null,
    onRetryServers: (() -> Unit)? = null,
    autoReindexEnabled: Boolean = false,
    autoReindexLastRunAt: Long? = null,
    autoReindexPending: Int = 0,
    indexedProjectCount: Int = 0,
    startupCatchUpRunning: Boolean = false,
    startupCatchUpFilesTotal: Int = 0,
    startupCatchUpFilesProcessed: Int = 0,
    onNavigate: (SidebarItem) -> Unit = {},
    onSelectProject: (Long) -> Unit = {},
) {
    // Both are resolved through Koin inside the composable rather than passed as parameters;
    // koinViewModel returns the view-model held by the current ViewModelStoreOwner, so this screen
    // shares project scoping with others using the same owner.
    val capabilities: PlatformCapabilities = koinInject()
    val appViewModel: AppViewModel = koinViewModel()

    // Held with remember, so these values survive recomposition but are reset when the screen
    // leaves composition, which triggers a fresh load on return.
    var directories by remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    var totalFiles by remember { mutableStateOf(0L) }
    var totalSymbols by remember { mutableStateOf(0L) }
    var totalChunks by remember { mutableStateOf(0L) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Only used as the LaunchedEffect key; its value carries no meaning beyond changing.
    var retryCount by remember { mutableStateOf(0) }
    // Starts true so the first frames show the spinner instead of briefly showing NoProjectHero
    // for an empty list before the fetch finishes.
    var loading by remember { mutableStateOf(true) }

    // Recomposes on every metrics emission; only the MCP panel reads it.
    val mcpState by mcpMetrics.metricsFlow.collectAsState()
    // Reactive — scoping to a different project re-renders the dashboard
    // hero & counts.
    val activeProjectPath by appViewModel.activeProjectPath.collectAsState()

    // Runs once on entering composition and again each time retryCount changes, cancelling any
    // load still in flight. The four calls run in order, so if a later one throws, earlier
    // assignments stay, e.g. directories updated but totals left at their old values.
    LaunchedEffect(retryCount) {
        loading = true
        try {
            directories = repository.fetchAllDirectories()
            totalFiles = repository.totalFileCount()
            totalSymbols = repository.totalSymbolCount()
            totalChunks = repository.totalChunkCount()
            // Cleared only after all four calls succeed, so a successful retry removes the banner
            // and a failed one keeps it.
            loadError = null
        } catch (e: Exception) {
            Logger.e("DashboardScreen", "fetchAllDirectories failed", e)
            // Falls back to fixed text when the exception carries no message.
            loadError = e.message ?: "Failed to load indexed projects."
        } finally {
            // In finally so the spinner is cleared on both success and failure.
            loading = false
        }
    }

    // Matches the active path against the loaded directories using each directory's path as the
    // key; it is recomputed whenever either input changes.
    val directory =
        WorkspaceState.ownerRoot(activeProjectPath, directories) { it.path }
    // With no match, the first directory is featured: two directories and no active path show the
    // first; an empty list leaves selected null and shows NoProjectHero.
    val selected = directory ?: directories.firstOrNull()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AiTheme.colors.canvas)
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xl),
    ) {
        // Fed only from parameters, not from the local load state, so it renders during loading
        // and after a load error.
        DashPageHeader(
            serverHealth = serverHealth,
            onRetryServers = onRetryServers,
            autoReindexEnabled = autoReindexEnabled,
            autoReindexLastRunAt = autoReindexLastRunAt,
            autoReindexPending = autoReindexPending,
            indexedProjectCount = indexedProjectCount,
            startupCatchUpRunning = startupCatchUpRunning,
            startupCatchUpFilesTotal = startupCatchUpFilesTotal,
            startupCatchUpFilesProcessed = startupCatchUpFilesProcessed,
        )

        // onRetry increments retryCount, which restarts the load effect above.
        loadError?.let {
            ErrorBanner(
                message = "Couldn't load indexed projects: $it",
                onRetry = { retryCount++ },
            )
        }

        // Points the user at the model-download flow.
        FirstRunLocalModelBanner(
            onOpenModelLibrary = { onNavigate(SidebarItem.MODELS) },
        )

        // Loading wins over the other branches, so during a retry the hero is replaced by the
        // spinner even while older directories are still held.
        if (loading) {
            LoadingState(Modifier.fillMaxWidth(), "Loading projects…", true)
        } else if (selected != null) {
            ProjectHero(
                project = selected,
                projectCount = directories.size,
                totalFiles = totalFiles,
                totalSymbols = totalSymbols,
                totalChunks = totalChunks,
                onSearch = { onNavigate(SidebarItem.SEARCH) },
                onAskAI = { onNavigate(SidebarItem.AGENT) },
            )
        } else {
            // The trailing lambda is the add-project action.
            NoProjectHero(providers = providers) {
                // Ask the view-model for the add-project flow, then show
                // the overview.
                appViewModel.requestAddProject()
                onNavigate(SidebarItem.OVERVIEW)
            }
        }

        when {
            // There is no else branch: a platform with MCP support whose server is not Running
            // shows neither the connect cards nor the unavailable card.
            capabilities.hasMcpServer && serverHealth.mcpServer == ServerState.Running -> {
                QuickConnectCard(
                    bearerToken = mcpBearerToken,
                    onOpenSetupGuide = { onNavigate(SidebarItem.ONBOARDING) },
                )
                ConnectedClientsCard()
            }
            // Shown whenever the platform lacks an MCP server, whatever serverHealth reports.
            !capabilities.hasMcpServer -> {
                McpUnavailableCard()
            }
        }

        // The quick-path row is static and does not depend on the loaded projects.
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            DashSection(
                title = "Quick Paths",
                subtitle = "Pick a workflow and dive straight in",
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = AiSpacing.lg),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
            ) {
                // Every card navigates to AGENT; the tapped path value is not passed on to
                // onNavigate.
                items(DEV_PATHS) { path ->
                    PathCard(path = path) {
                        onNavigate(SidebarItem.AGENT)
                    }
                }
            }
        }

        // isCompact comes from rememberIsCompact, not from this box's constraints.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val isCompact = rememberIsCompact()
            // Both panels are lambdas taking a Modifier so the same content can get fillMaxWidth
            // in the stacked layout or a weight in the row.
            val providersContent: @Composable (Modifier) -> Unit = { m ->
                ProvidersPanel(
                    providers = providers,
                    providerHealth = providerHealth,
                    providerLatencyMs = providerLatencyMs,
                    providersChecking = providersChecking,
                    lastCheckedSecondsAgo = lastHealthCheckSecondsAgo,
                    modifier = m,
                )
            }
            val mcpContent: @Composable (Modifier) -> Unit = { m ->
                McpPanel(
                    totalCalls = mcpState.totalCalls,
                    avgLatencyMs = mcpState.avgLatencyMs,
                    successRate = mcpState.successRate,
                    onNavigate = onNavigate,
                    modifier = m,
                )
            }
            // Compact layouts stack the panels full width; otherwise they share one row.
            if (isCompact) {
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
                    providersContent(Modifier.fillMaxWidth())
                    mcpContent(Modifier.fillMaxWidth())
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
                    // Weights 1.6 and 1 split the row width left after spacing 1.6 to 2.6 and 1 to
                    // 2.6, roughly 62% providers and 38% MCP.
                    providersContent(Modifier.weight(1.6f))
                    mcpContent(Modifier.weight(1f))
                }
            }
        }

        // Only shown for two or more directories; a single project is already shown in the hero. A
        // row click scopes the view-model to that path, which changes activeProjectPath and
        // re-picks the hero, then reports the id and navigates to OVERVIEW.
        if (directories.size > 1) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                DashSection(
                    title = "All Projects",
                    subtitle = "${directories.size} indexed repositories",
                )
                // Highlight against the VM's active-project state: this list
                // answers "which project is currently scoped across the app?"
                directories.forEach { dir ->
                    ProjectRow(
                        name = dir.name,
                        path = dir.path,
                        fileCount = dir.fileCount,
                        indexed = dir.lastIndexed != null,
                        onClick = {
                            appViewModel.scopeToProject(dir.path)
                            onSelectProject(dir.id)
                            onNavigate(SidebarItem.OVERVIEW)
                        },
                    )
                }
            }
        }

        // Adds a small gap after the last section on top of the column's outer padding.
        Spacer(Modifier.height(AiSpacing.sm))
    }
}

/**
 * Section heading with an optional caption; the caption is skipped only for null, so an empty
 * string still takes a line and the 2dp gap.
 */
@Composable
private fun DashSection(title: String, subtitle: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            title,
            color = AiTheme.colors.textPrimary,
            style = AiTheme.type.heading,
        )
        if (subtitle != null) {
            Text(
                subtitle,
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
    }
}

/**
 * Static explanatory card with a button that opens the desktop download page in the platform's URI
 * handler.
 */
@Composable
private fun McpUnavailableCard() {
    // Read during composition because LocalUriHandler.current is composable and cannot be read
    // inside the onClick lambda.
    val uriHandler = LocalUriHandler.current
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title = "MCP server — not available on this platform",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(
                "The local MCP server (localhost:19281) runs in the Orbit desktop app, exposing your codebase to Claude Desktop, Cursor, Zed and other MCP clients.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.body,
            )
            GhostButton(
                text = "Download the desktop app",
                onClick = { uriHandler.openUri("https://orbit.example/download/") },
                size = AiButtonSize.Compact,
            )
        }
    }
}
