/*
 * Shows one-click buttons that add this app's MCP server entry to another client's config file,
 * ask for confirmation first, and then show a result banner. McpConnectButtonsRow keeps two pieces
 * of state: pendingProfile, which a button sets and the dialog clears, and connectStatus, which is
 * set when the write coroutine ends and cleared by Dismiss or a 15-second timer. The write runs
 * through an injected McpClientWriter in a composition-scoped coroutine, and a thrown exception
 * becomes a Failure result. StatusBanner picks colors and text from the ConnectResult case and, on
 * success, offers a collapsible diff.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.ConnectResult
import com.seldaro.ai.mcp.McpClientProfile
import com.seldaro.ai.mcp.McpClientProfiles
import com.seldaro.ai.mcp.McpClientWriter
import com.seldaro.ai.mcp.currentOs
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.executablePath
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * "Connect to <client>" buttons that write the Seldaro AI MCP entry directly
 * into a client's config file after the user confirms. The status banner
 * shows whether the write succeeded, the resulting file path, and the diff
 * of the change.
 *
 * Only profiles for the current OS are listed.
 */
@Composable
fun McpConnectButtonsRow(
    bearerToken: String?,
    modifier: Modifier = Modifier,
) {
    // The writer comes from Koin, so the real config-writing logic lives outside this UI code.
    val writer: McpClientWriter = koinInject()
    val scope = rememberCoroutineScope()
    // With no keys, remember computes the profile list once for as long as this composable stays
    // in composition.
    val profiles = remember { McpClientProfiles.forCurrentOs() }
    // Capture the executable path once at composition time.
    val exePath = remember { executablePath() }

    // A non-null pendingProfile means the confirmation dialog is showing for that profile.
    var pendingProfile by remember { mutableStateOf<McpClientProfile?>(null) }
    var connectStatus by remember { mutableStateOf<ConnectStatus?>(null) }

    // Keying the effect on connectStatus restarts it whenever the status changes, which cancels
    // any pending delay. A second write therefore gets a full 15 s, and dismissing early stops the
    // timer.
    LaunchedEffect(connectStatus) {
        // Auto-dismiss after 15 s
        if (connectStatus != null) {
            delay(15_000L)
            connectStatus = null
        }
    }

    // With no profiles the function returns here, so the button row and the dialog code below are
    // never composed.
    if (profiles.isEmpty()) {
        // Show an unobtrusive note instead of the buttons row.
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AiRadius.md),
            color = AiTheme.colors.panelAlt,
            border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle),
        ) {
            Text(
                "One-click connect isn't available on this OS.",
                modifier = Modifier.padding(AiSpacing.md),
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
        return
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp),
    ) {
        SectionLabel(text = "One-click connect")
        LazyRow(
            contentPadding = PaddingValues(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // Items are indexed into the remembered list, so the order follows
            // McpClientProfiles.forCurrentOs().
            items(profiles.size) { i ->
                val profile = profiles[i]
                // Every button stays disabled until a bearer token exists, and its label then says
                // the token is still loading.
                val enabled = bearerToken != null
                SecondaryButton(
                    text = if (enabled) "Connect to ${profile.displayName}"
                           else "${profile.displayName} (token loading…)",
                    onClick = { pendingProfile = profile },
                    enabled = enabled,
                    icon = Icons.Default.Hub,
                    size = AiButtonSize.Compact,
                )
            }
        }
        // The banner sits below the row and is only present while a status is held.
        connectStatus?.let { status ->
            StatusBanner(status = status, onDismiss = { connectStatus = null })
        }
    }

    // If the token is null, the dialog is not drawn but pendingProfile stays set. The dialog then
    // appears once a token arrives.
    pendingProfile?.let { profile ->
        val token = bearerToken ?: return@let
        // This path is for display only. The fallback text just tells the user there is no path
        // for the current OS.
        val configPath = profile.configPathByOs[currentOs()] ?: "(unsupported)"
        AlertDialog(
            onDismissRequest = { pendingProfile = null },
            title = { Text("Connect to ${profile.displayName}?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    Text("We'll add (or update) the Seldaro AI entry in:", style = AiTheme.type.body)
                    SelectionContainer {
                        Text(configPath, style = AiTheme.type.codeSmall,
                            color = AiTheme.colors.textSecondary)
                    }
                    Text(
                        "Existing entries (other MCP servers in the same file) are preserved.",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingProfile = null
                    scope.launch {
                        // pendingProfile is already cleared before the coroutine starts, so the
                        // dialog closes at once while the write runs in the background.
                        val result = try {
                            // The server URL is a fixed localhost address. A null executable path
                            // is passed on as an empty string through orEmpty.
                            writer.writeConfig(
                                profile = profile,
                                bearerToken = token,
                                mcpUrl = "http://localhost:19281/",
                                executablePath = exePath.orEmpty(),
                            )
                        } catch (t: Throwable) {
                            Logger.e("McpConnectButtonsRow", "writeConfig threw", t)
                            // An exception with no message still yields a readable reason for the
                            // banner.
                            ConnectResult.Failure(t.message ?: "Unknown error")
                        }
                        // Storing a new status replaces any earlier banner and restarts the
                        // auto-dismiss effect.
                        connectStatus = ConnectStatus(profile, result)
                    }
                }) { Text("Write config") }
            },
            dismissButton = {
                TextButton(onClick = { pendingProfile = null }) { Text("Cancel") }
            },
        )
    }
}

@Composable
private fun StatusBanner(status: ConnectStatus, onDismiss: () -> Unit) {
    // The when is exhaustive over the three ConnectResult cases. UnsupportedOnPlatform is matched
    // by equality rather than with is, so it behaves as a single object.
    val tone = when (status.result) {
        is ConnectResult.Success -> AiTheme.colors.success
        is ConnectResult.Failure -> AiTheme.colors.danger
        ConnectResult.UnsupportedOnPlatform -> AiTheme.colors.neutral
    }
    val showDiffInitial = false
    // Keying remember on status resets the diff to collapsed for each new ConnectStatus that is
    // not equal to the previous one. Because ConnectStatus is a data class, equality compares both
    // profile and result.
    var expandedDiff by remember(status) { mutableStateOf(showDiffInitial) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AiRadius.md),
        color = tone.bg,
        border = BorderStroke(AiRadius.hairline, tone.border),
    ) {
        Column(
            modifier = Modifier.padding(AiSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm - 2.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For a Failure, the message includes the reason text, for example one taken from
                // an exception's message.
                val msg = when (val r = status.result) {
                    is ConnectResult.Success -> "Connected ${status.profile.displayName}"
                    is ConnectResult.Failure -> "Couldn't connect ${status.profile.displayName}: ${r.reason}"
                    ConnectResult.UnsupportedOnPlatform -> "Not supported on this OS"
                }
                Text(msg, style = AiTheme.type.bodyStrong, color = tone.fg)
                GhostButton(text = "Dismiss", onClick = onDismiss, size = AiButtonSize.Compact)
            }
            // Because status.result is a val, the check here lets the next line use it as a
            // Success without a cast.
            if (status.result is ConnectResult.Success) {
                val result = status.result
                Text(result.restartHint, style = AiTheme.type.caption,
                    color = AiTheme.colors.textPrimary)
                SelectionContainer {
                    Text(result.configPath, style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textSecondary)
                }
                // The toggle is shown only when the diff has visible characters. A whitespace-only
                // diff hides it.
                if (result.diff.isNotBlank()) {
                    GhostButton(
                        text = if (expandedDiff) "Hide diff" else "Show diff",
                        onClick = { expandedDiff = !expandedDiff },
                        icon = if (expandedDiff) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        size = AiButtonSize.Compact,
                    )
                    if (expandedDiff) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(AiRadius.sm),
                            color = AiTheme.colors.panelAlt,
                            border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle),
                        ) {
                            SelectionContainer {
                                // The height is capped at 220 dp and the text scrolls vertically.
                                // Horizontal scrolling gives the text unbounded width, so long
                                // diff lines stay unwrapped and keep their alignment.
                                Text(
                                    result.diff,
                                    modifier = Modifier
                                        .heightIn(max = 220.dp)
                                        .verticalScroll(rememberScrollState())
                                        .horizontalScroll(rememberScrollState())
                                        .padding(AiSpacing.md - 2.dp),
                                    style = AiTheme.type.codeSmall,
                                    color = AiTheme.colors.textPrimary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Pairs the attempted profile with its outcome so the banner can name the client. Data-class
 * equality makes it work as the remember key for the diff toggle.
 */
private data class ConnectStatus(
    val profile: McpClientProfile,
    val result: ConnectResult,
)
