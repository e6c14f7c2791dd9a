/*
 * Renders the setup guide that shows how to point a coding agent at the app's MCP server. It stops
 * at a short notice when the platform has no MCP server. Otherwise it gathers indexed directories,
 * the total file count and live MCP sessions from injected objects. It also polls credential
 * storage for a provider key and the shared bearer token. Those values fill per-agent config
 * snippets, where the binary path and token are substituted into the text, and drive a four-step
 * checklist. A static tool list and the repo tour section follow.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.seldaro.ai.mcp.McpSessionRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.executablePath
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.CodeBlock
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StepIndicator
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Interval between credential reads in the polling loop below, so a key or token saved on another
 * screen shows up here within about two seconds.
 */
private const val CREDENTIAL_POLL_MILLIS = 2_000L

/** True when any cloud provider's API key is stored. */
private fun hasAnyProviderKey(credentialStorage: CredentialStorage): Boolean =
    com.seldaro.ai.viewmodel.SettingsViewModel.PROVIDER_IDS.any { !credentialStorage["${it}_api_key"].isNullOrBlank() }

/**
 * The capabilities object is injected by default, so callers pass it only to override it. Every
 * other dependency is injected inside the body, after the platform check.
 */
@Composable
fun OnboardingScreen(
    modifier: Modifier = Modifier,
    capabilities: PlatformCapabilities = koinInject(),
) {
    // Returning here means that, on platforms without an MCP server, no view model, credential
    // read or polling coroutine is ever created.
    if (!capabilities.hasMcpServer) {
        DesktopOnlyNotice(
            title = "Setup Guide",
            message = "The step-by-step walkthrough for connecting Claude Code, Cursor, Windsurf, Continue, or Cline talks to the local MCP server (localhost:19281), which only runs in the Seldaro AI desktop app.",
            modifier = modifier,
        )
        return
    }
    val credentialStorage = koinInject<CredentialStorage>()
    val appViewModel: AppViewModel = koinViewModel()
    val directories by appViewModel.directories.collectAsState()
    val totalFileCount by appViewModel.totalFileCount.collectAsState()
    // Any non-empty session list counts as a connected agent, which marks step 4 done.
    val mcpSessions by koinInject<McpSessionRegistry>().sessions.collectAsState()
    // The index of each title must match its branch in the `when (selectedTab)` block below, where
    // 0 is Claude Code and 4 is Cline.
    val tabs = remember { listOf("Claude Code", "Cursor", "Windsurf", "Continue", "Cline") }
    // Held with `remember`, so the chosen tab survives recomposition but goes back to the first
    // tab when the screen leaves composition.
    var selectedTab by remember { mutableStateOf(0) }

    // Seeded with a direct read so the first frame is already correct instead of waiting one poll
    // interval. It is keyed on the storage instance, so a new instance seeds the value again.
    var hasProviderKey by remember(credentialStorage) { mutableStateOf(hasAnyProviderKey(credentialStorage)) }
    // Null means no token has been issued. It drives the warning banner, the placeholder text in
    // the snippets and what the connect buttons receive.
    var onboardingBearerToken by remember(credentialStorage) {
        mutableStateOf(credentialStorage.get("mcp_bearer_token"))
    }

    // Polls credentials so keys or tokens issued elsewhere (e.g. Settings) show up here.
    LaunchedEffect(credentialStorage) {
        // The loop ends only when LaunchedEffect cancels its coroutine, on leaving composition or
        // when the storage key changes. `delay` is the point where that cancellation takes effect.
        // The delay comes first because `remember` already did the initial read.
        while (true) {
            delay(CREDENTIAL_POLL_MILLIS)
            hasProviderKey = hasAnyProviderKey(credentialStorage)
            onboardingBearerToken = credentialStorage.get("mcp_bearer_token")
        }
    }

    // These three flags come straight from collected state, so the checklist updates as soon as
    // the flows emit.
    val hasDirectories = directories.isNotEmpty()
    val indexed = totalFileCount > 0
    val connected = mcpSessions.isNotEmpty()

    // Resolved once per composition. A null result switches the snippets to a placeholder path and
    // shows the replace-path hint.
    val executable = remember { executablePath() }
    // For example, a null executable makes the Claude Code command read `claude mcp add seldaro-ai
    // -- "/path/to/seldaro-ai" --mcp-stdio`.
    val binaryPath = executable ?: "/path/to/seldaro-ai"

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PageHeader(
            title = "Setup Guide",
            subtitle = "Connect your coding agent to Seldaro AI's MCP server for instant code intelligence.",
        )

        // Shown only while storage returns null for the token. Any stored string, whatever its
        // content, hides the banner.
        if (onboardingBearerToken == null) {
            ErrorBanner(
                message = "No shared MCP bearer token is active — issue one from Settings → MCP Bearer Token (Regenerate). The snippets below can't be used until then.",
                status = AiStatus.Warning,
            )
        }

        // Horizontal scrolling keeps all five chips in one row on narrow widths instead of
        // clipping them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            tabs.forEachIndexed { index, title ->
                FilterChip(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    label = { Text(title, style = AiTheme.type.caption) },
                )
            }
        }

        // Placeholder shown in the snippets until a bearer token has been issued.
        val accessToken = onboardingBearerToken ?: "<copy-token-from-settings>"

        PanelCard(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                // This hint appears only when the real path is unknown, which is exactly when
                // `binaryPath` holds the placeholder.
                if (executable == null) {
                    Text(
                        "Replace /path/to/seldaro-ai with the absolute path to your seldaro-ai binary.",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                }
                // Indices 0 to 4 each render one agent's instructions. Any other value would
                // render no snippet, leaving only the divider and connect buttons.
                when (selectedTab) {
                    0 -> {
                        Text("Option 1: Stdio Transport (Recommended)", style = AiTheme.type.heading)
                        Text("Run this command in your terminal:", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                        // The path is wrapped in shell quotes so that a path containing spaces
                        // stays a single argument.
                        CodeBlock(
                            code = "claude mcp add seldaro-ai -- \"$binaryPath\" --mcp-stdio",
                            language = "bash",
                        )
                        HorizontalDivider(color = AiTheme.colors.borderSubtle)
                        Text("Option 2: SSE Transport", style = AiTheme.type.heading)
                        Text("Start the MCP server in the app, then add to your Claude Code settings:", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                        // `trimIndent` strips the shared leading whitespace of the raw string, so
                        // the copied JSON starts at column zero. `$accessToken` puts in either the
                        // real token or the placeholder.
                        CodeBlock(
                            code = """
                            {
                              "mcpServers": {
                                "seldaro-ai": {
                                  "type": "sse",
                                  "url": "http://localhost:19281/",
                                  "headers": {
                                    "Authorization": "Bearer $accessToken"
                                  }
                                }
                              }
                            }
                            """.trimIndent(),
                            language = "json",
                        )
                    }
                    // Cursor's snippet uses the same HTTP URL and bearer header as Claude Code's
                    // option 2, but without a `type` field.
                    1 -> {
                        Text("Add to your Cursor MCP settings:", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                        CodeBlock(
                            code = """
                            {
                              "mcpServers": {
                                "seldaro-ai": {
                                  "url": "http://localhost:19281/",
                                  "headers": {
                                    "Authorization": "Bearer $accessToken"
                                  }
                                }
                              }
                            }
                            """.trimIndent(),
                            language = "json",
                        )
                        // This warning matters because this snippet points only at the HTTP URL,
                        // which needs the server running inside the app.
                        Text("Make sure the HTTP server is running in Seldaro AI.", style = AiTheme.type.caption, color = AiTheme.colors.warning.fg)
                    }
                    // This snippet and the Continue and Cline ones below launch the binary with
                    // `--mcp-stdio` and carry no bearer header, so a missing token does not affect
                    // them.
                    2 -> {
                        Text("Add to your Windsurf MCP settings (mcp_config.json):", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                        CodeBlock(
                            code = """
                            {
                              "mcpServers": {
                                "seldaro-ai": {
                                  "command": "$binaryPath",
                                  "args": ["--mcp-stdio"]
                                }
                              }
                            }
                            """.trimIndent(),
                            language = "json",
                        )
                    }
                    // Continue nests the stdio command under
                    // `experimental.modelContextProtocolServers[].transport` rather than a
                    // top-level `mcpServers` map.
                    3 -> {
                        Text("Add to your Continue config (~/.continue/config.json):", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                        CodeBlock(
                            code = """
                            {
                              "experimental": {
                                "modelContextProtocolServers": [
                                  {
                                    "transport": {
                                      "type": "stdio",
                                      "command": "$binaryPath",
                                      "args": ["--mcp-stdio"]
                                    }
                                  }
                                ]
                              }
                            }
                            """.trimIndent(),
                            language = "json",
                        )
                    }
                    4 -> {
                        Text("Add to your Cline MCP settings:", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                        CodeBlock(
                            code = """
                            {
                              "mcpServers": {
                                "seldaro-ai": {
                                  "command": "$binaryPath",
                                  "args": ["--mcp-stdio"]
                                }
                              }
                            }
                            """.trimIndent(),
                            language = "json",
                        )
                    }
                }
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                // Passes the raw nullable token rather than the placeholder string, so the buttons
                // can tell when no token has been issued.
                McpConnectButtonsRow(onboardingBearerToken)
            }
        }

        // Each step is current only when the step before it is done and it is not. For example,
        // with a key stored, one directory added and zero files indexed, steps 1 and 2 are done,
        // step 3 is current and step 4 is neither.
        PanelCard(modifier = Modifier.fillMaxWidth(), title = "Quick Start") {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                StepIndicator(
                    number = 1,
                    text = "Configure an API key in Settings (or use local Ollama)",
                    isDone = hasProviderKey,
                    isCurrent = !hasProviderKey,
                )
                // Step 2 can show done even without a provider key. In that case step 1 stays
                // current and step 2 is not marked current.
                StepIndicator(
                    number = 2,
                    text = "Add directories to index using the + button on Overview",
                    isDone = hasDirectories,
                    isCurrent = hasProviderKey && !hasDirectories,
                )
                StepIndicator(
                    number = 3,
                    text = "Click Re-Index All to build the code index",
                    isDone = indexed,
                    isCurrent = hasDirectories && !indexed,
                )
                // Step 4 becomes current only after at least one file is indexed, even if an agent
                // is already connected.
                StepIndicator(
                    number = 4,
                    text = "Configure your coding agent using the config above",
                    isDone = connected,
                    isCurrent = indexed && !connected,
                )
            }
        }

        // This list is fixed text. It does not query the server, so the last line points users to
        // `tools/list` for the full set.
        PanelCard(modifier = Modifier.fillMaxWidth(), title = "What You Get") {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text("• search_codebase — Semantic search across indexed code", style = AiTheme.type.caption)
                Text("• get_patterns — Auto-extracted architecture patterns", style = AiTheme.type.caption)
                Text("• estimate_change_impact — Blast-radius analysis before changes", style = AiTheme.type.caption)
                Text("• apply_code_change — Atomic multi-file code changes", style = AiTheme.type.caption)
                Text("• analyze_architecture — Full codebase analysis", style = AiTheme.type.caption)
                Text("• get_file_context — Detailed file context with imports/exports", style = AiTheme.type.caption)
                Text("• And more — Run tools/list in your agent to see all capabilities", style = AiTheme.type.caption)
            }
        }

        // Gets the same collected directory list that drives step 2, so both stay in step with the
        // view model.
        RepoTourSection(directories = directories)
    }
}
