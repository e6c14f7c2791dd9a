/*
 * Shows the AI client applications found on this machine and lets the user register the local MCP
 * server into each one's config with a single button. IntegrationsScreen keeps all of its state in
 * remembered Compose state. refreshAll fills the status list from the injected detector when the
 * screen mounts and on every re-scan. The add handler calls the injected config writer and, on
 * success, marks the matching status as registered. ClientCard draws installed clients with either
 * an add button or a connected pill, MissingCard draws absent ones, and ClientGlyph draws the
 * short letter badge; registration outcomes go to a snackbar, and probe failures go to an inline
 * error banner.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.seldaro.ai.integrations.AIClient
import com.seldaro.ai.integrations.AIClientConfigWriter
import com.seldaro.ai.integrations.AIClientDetector
import com.seldaro.ai.integrations.AIClientStatus
import com.seldaro.ai.integrations.RegisterResult
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.executablePath
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlin.time.Clock

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Log tag used for both probe failures in refreshAll and registration failures in the add handler.
 */
private const val TAG = "IntegrationsScreen"

/**
 * Integrations / MCP client screen.
 *
 * For each installed AI client (Claude Desktop, Cursor, VS Code, Zed, Windsurf),
 * we offer a one-click registration of Seldaro AI's MCP server. Anything not
 * installed shows as a non-interactive muted row. While the first probe is
 * running, a [LoadingState] covers the body.
 *
 * Platforms without the local MCP server short-circuit with a [DesktopOnlyNotice].
 */
@Composable
fun IntegrationsScreen(
    credentialStorage: CredentialStorage,
    modifier: Modifier = Modifier,
    capabilities: PlatformCapabilities = koinInject(),
) {
    // This check runs before any injection or remember call, so on platforms without the server
    // none of the detector, writer or screen state below is ever created.
    if (!capabilities.hasMcpServer) {
        DesktopOnlyNotice(
            title = "Integrations",
            message = "Registering Seldaro AI's MCP server into Claude Desktop, Cursor, VS Code, Zed, or Windsurf requires the local MCP server and local filesystem access the desktop app has. Install it to auto-detect and one-click connect your AI tools.",
            modifier = modifier,
        )
        return
    }

    // The detector and writer are resolved from Koin only on the path that passed the capability
    // check.
    val detector: AIClientDetector = koinInject()
    val writer: AIClientConfigWriter = koinInject()
    val scope = rememberCoroutineScope()
    // Read from storage once, on first composition, and reused by every later recomposition. A
    // token stored afterwards is only seen once the screen leaves composition and enters it again.
    val bearerToken = remember { credentialStorage.mcpBearerToken }

    // Path of the running executable, handed to the config writer for each
    // client's MCP entry.
    val appExecutablePath = remember { executablePath() }

    // Holds the full detector result, installed and missing clients alike; ClientCard and
    // MissingCard both draw from this one list.
    var statuses by remember { mutableStateOf<List<AIClientStatus>>(emptyList()) }
    // Starts true so the very first frame already shows the scanning placeholder rather than the
    // empty state.
    var loading by remember { mutableStateOf(true) }
    var errorBanner by remember { mutableStateOf<String?>(null) }
    // Epoch milliseconds of the last successful probe; stays null until a probe succeeds.
    var lastScanAt by remember { mutableStateOf<Long?>(null) }
    // Ids of clients whose registration is in flight or has succeeded; ClientCard treats
    // membership as busy.
    var installedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Initial probe — runs once when the screen mounts. A failing detector
    // can't crash the composition; the error is surfaced via the ErrorBanner.
    LaunchedEffect(Unit) {
        // refreshAll receives setter lambdas instead of the state holders, so it can stay a plain
        // suspend function outside composition.
        refreshAll(
            detector = detector,
            loadingState = { loading = it },
            errorBannerState = { errorBanner = it },
            statuses = { statuses = it },
            lastScan = { lastScanAt = it },
        )
    }

    // Launches a fresh scan; shared by the header, error banner and empty-state
    // re-scan actions.
    fun rescanAll() {
        // Uses the composition-bound scope, so a scan still running when the screen leaves
        // composition is cancelled along with it.
        scope.launch {
            refreshAll(
                detector = detector,
                loadingState = { loading = it },
                errorBannerState = { errorBanner = it },
                statuses = { statuses = it },
                lastScan = { lastScanAt = it },
            )
        }
    }

    // Shared by every ClientCard. It checks the token first, then marks the client busy, writes
    // the config in a coroutine, and reports the outcome in a snackbar.
    val onAddClient: (AIClient) -> Unit = { client ->
        if (bearerToken.isNullOrBlank()) {
            // Without the MCP bearer token nothing can be registered, so only
            // report it and leave `installedIds` untouched.
            scope.launch { snackbarHostState.showSnackbar("MCP server token not available — start the MCP server first.") }
        } else {
            // Mark busy optimistically; the card flips to "Connected" once the
            // write succeeds.
            installedIds = installedIds + client.id
            scope.launch {
                // runCatching turns a thrown exception into a Failure that carries the throwable's
                // toString, so thrown and returned failures take the same branch below.
                val result = runCatching { writer.register(client, bearerToken, "http://localhost:19281/", appExecutablePath.orEmpty()) }
                    .getOrElse { RegisterResult.Failure(it.toString()) }
                if (result is RegisterResult.Success) {
                    // Patches only the matching entry instead of re-running the detector. The id
                    // stays in installedIds, but the card now shows the connected pill, so the
                    // busy flag no longer affects it.
                    statuses =
                        statuses.map { s ->
                            if (s.client == client) s.copy(seldaroRegistered = true) else s
                        }
                    snackbarHostState.showSnackbar(
                        "Connected ${client.displayName} — ${result.restartHint}",
                    )
                } else {
                    // Roll back the optimistic busy flag so retry isn't locked out.
                    installedIds = installedIds - client.id
                    // Any result that is neither Success nor Failure falls back to the fixed
                    // unsupported-platform reason.
                    val reason = (result as? RegisterResult.Failure)?.reason ?: "not supported on this platform"
                    Logger.e(TAG, "Configure ${client.displayName} failed: $reason")
                    snackbarHostState.showSnackbar("Couldn't update ${client.displayName}: $reason")
                }
            }
        }
    }

    Box(modifier = modifier.fillMaxSize().background(AiTheme.colors.canvas)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(AiSpacing.xl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Evaluated during composition, so the age reflects the time of the latest
            // recomposition. Division truncates: a gap of 4999 ms gives 4, which shows "just now",
            // while 12340 ms gives 12, which shows "12s ago".
            val scanAgo =
                lastScanAt?.let { ts ->
                    val nowMs = Clock.System.now().toEpochMilliseconds()
                    val s = (nowMs - ts) / 1000L
                    if (s < 5) "just now" else "${s}s ago"
                }
            // Empty when no scan has succeeded, so the subtitle then ends after the sentence about
            // preserved entries.
            val subtitleSuffix = scanAgo?.let { " Last scanned $it." }.orEmpty()

            PageHeader(
                title = "Integrations",
                subtitle =
                    "We'll register Seldaro AI's MCP server (localhost:19281) into each AI assistant you have installed." +
                        " Existing entries are preserved.$subtitleSuffix",
            ) {
                // Disabled and spinning during any scan, including re-scans where the previous
                // list stays on screen.
                GhostButton(
                    text = "Re-scan",
                    icon = Icons.Filled.Refresh,
                    enabled = !loading,
                    loading = loading,
                    size = AiButtonSize.Compact,
                    onClick = { rescanAll() },
                )
            }

            // Inline error banner — only surfaces if the probe threw.
            errorBanner?.let { bannerText ->
                ErrorBanner(
                    message = bannerText,
                    onRetry = { rescanAll() },
                    onDismiss = { errorBanner = null },
                )
                // Spacing is added only while the banner is shown, so the list sits flush under
                // the header otherwise.
                Spacer(Modifier.height(AiSpacing.md))
            }

            // The full-body placeholder appears only while no statuses exist yet. During a re-scan
            // with earlier results, the old list stays visible and only the header button shows
            // progress.
            if (loading && statuses.isEmpty()) {
                LoadingState(label = "Scanning for AI clients…")
            } else {
                val installedStatuses = statuses.filter { it.installed }
                // When no client is installed, the empty state replaces the whole list, so missing
                // clients are not listed individually either.
                if (installedStatuses.isNotEmpty()) {
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
                        contentPadding = PaddingValues(vertical = AiSpacing.xs),
                    ) {
                        // Keyed by client id so each row keeps its identity and state when
                        // statuses is replaced by a new scan or patched after a registration.
                        items(installedStatuses, key = { it.client.id }) { status ->
                            ClientCard(
                                status = status,
                                busy = status.client.id in installedIds,
                                bearerAvailable = !bearerToken.isNullOrBlank(),
                                onAdd = { onAddClient(status.client) },
                            )
                        }
                        // Missing clients are rendered in the same lazy list, after every
                        // installed card.
                        val missingStatuses = statuses.filter { !it.installed }
                        if (missingStatuses.isNotEmpty()) {
                            // Header row above the clients that weren't found.
                            item(key = "__not_installed_header__") {
                                Spacer(Modifier.height(AiSpacing.md))
                                Text(
                                    text = "NOT INSTALLED",
                                    color = AiTheme.colors.textTertiary,
                                    style = AiTheme.type.overline,
                                )
                            }
                            // The prefix keeps these keys distinct from the installed rows' ids
                            // and from the header key, since keys must be unique within one lazy
                            // list.
                            items(missingStatuses, key = { "missing-${it.client.id}" }) { status ->
                                MissingCard(status)
                            }
                        }
                    }
                } else {
                    // Also reached when the first probe fails, because loading is then false and
                    // statuses is still empty. In that case the error banner and this empty state
                    // appear together.
                    EmptyStateView(
                        icon = Icons.Filled.SearchOff,
                        title = "We didn't find any compatible AI tools yet",
                        description =
                            "Install Claude Desktop, Cursor, VS Code, Zed, or Windsurf and come back — Seldaro AI will offer a one-click connect for each.",
                    ) {
                        SecondaryButton(
                            text = "Re-scan",
                            icon = Icons.Filled.Refresh,
                            onClick = { rescanAll() },
                        )
                    }
                }
            }
        }

        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(AiSpacing.lg),
        ) { snackbarData ->
            Snackbar(snackbarData = snackbarData)
        }
    }
}

/** Re-runs [AIClientDetector.detectAll] and updates the shared statuses,
 *  lastScan and loading flags. Any failure, cancellation included, is logged
 *  and its message surfaced via [errorBannerState]; loading is always reset. */
private suspend fun refreshAll(
    detector: AIClientDetector,
    loadingState: (Boolean) -> Unit,
    errorBannerState: (String?) -> Unit,
    statuses: (List<AIClientStatus>) -> Unit,
    lastScan: (Long) -> Unit,
) {
    // Loading is set and any old banner is cleared before probing, so a stale error disappears as
    // soon as the new scan starts.
    loadingState(true)
    errorBannerState(null)
    try {
        statuses(detector.detectAll())
        // Reached only when detectAll returns. On failure, statuses and lastScan keep their
        // previous values, and only the banner changes.
        lastScan(Clock.System.now().toEpochMilliseconds())
    } catch (e: Throwable) {
        Logger.e(TAG, "detectAll() threw", e)
        errorBannerState("Couldn't probe AI clients: ${e.message ?: "unknown error"}")
    } finally {
        loadingState(false)
    }
}

/**
 * Row for one installed client: a glyph, the name with version and install pills, the config path,
 * and either the connected pill or the add button on the right.
 */
@Composable
private fun ClientCard(
    status: AIClientStatus,
    busy: Boolean,
    bearerAvailable: Boolean,
    onAdd: () -> Unit,
) {
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ClientGlyph(status.client)
            Spacer(Modifier.width(AiSpacing.md))

            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    Text(text = status.client.displayName, style = AiTheme.type.heading)
                    // The version pill appears only when the detector reported a version.
                    status.version?.let { v ->
                        StatusPill(text = "v$v", status = AiStatus.Neutral)
                    }
                    // This screen passes only installed statuses to ClientCard, so it always
                    // renders the "Installed" branch here.
                    StatusPill(
                        text = if (status.installed) "Installed" else "Not found",
                        status = if (status.installed) AiStatus.Success else AiStatus.Neutral,
                    )
                }
                Spacer(Modifier.height(AiSpacing.xs))
                // Wrapped in SelectionContainer so the user can select and copy the config path.
                status.configPath?.let { path ->
                    SelectionContainer {
                        Text(
                            text = path,
                            style = AiTheme.type.codeSmall,
                            color = AiTheme.colors.textSecondary,
                        )
                    }
                }
            }

            Spacer(Modifier.width(AiSpacing.md))

            // seldaroRegistered comes from the detector or from the local patch after a successful
            // write.
            if (status.seldaroRegistered) {
                StatusPill(text = "Connected", status = AiStatus.Success, icon = Icons.Filled.CheckCircle)
            } else {
                // The button is enabled only for an installed client with a usable token and no
                // registration in progress; while busy it shows its loading spinner instead.
                PrimaryButton(
                    text = "Add to ${status.client.displayName}",
                    icon = Icons.Filled.ChevronRight,
                    size = AiButtonSize.Compact,
                    onClick = onAdd,
                    enabled = status.installed && bearerAvailable && !busy,
                    loading = busy,
                )
            }
        }
    }
}

/**
 * Muted row for a client the detector did not find. It has no action and uses tighter padding than
 * ClientCard.
 */
@Composable
private fun MissingCard(status: AIClientStatus) {
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = AiSpacing.lg, vertical = AiSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Ghost computer glyph while the client isn't installed.
            Icon(
                imageVector = Icons.Filled.Computer,
                contentDescription = null,
                tint = AiTheme.colors.textTertiary,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(AiSpacing.md))
            Text(
                text = status.client.displayName,
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            Text(text = "Not installed", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
        }
    }
}

@Composable
private fun ClientGlyph(client: AIClient) {
    // This when is used as an expression with no else branch, so it must cover every AIClient
    // value; adding a new client needs a label here.
    val label =
        when (client) {
            AIClient.ClaudeDesktop -> "C"
            AIClient.Cursor -> "Cu"
            AIClient.VSCode -> "VS"
            AIClient.Zed -> "Z"
            AIClient.Windsurf -> "W"
        }
    // The accent is looked up by display name. The badge fills with that accent at 16% alpha and
    // draws its letters in the full accent.
    val accent = AiPalette.client(client.displayName)
    val shape = RoundedCornerShape(AiRadius.lg)
    Surface(
        modifier = Modifier.size(40.dp),
        shape = shape,
        color = accent.copy(alpha = 0.16f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = label,
                style = AiTheme.type.bodyStrong,
                color = accent,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
