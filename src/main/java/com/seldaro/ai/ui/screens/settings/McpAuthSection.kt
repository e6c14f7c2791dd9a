/*
 * Builds the settings UI for MCP authentication and local server status. McpAuthSection collects
 * three SettingsViewModel flows as Compose state and recomposes when any emits; the Rotate and
 * Revoke buttons call back into the view model and then log, so the rendered token or notice
 * changes only when the view model emits new values. McpAuthUnavailableCard is a static fallback
 * that opens a download page through the platform URI handler. HttpServerSection reads a health
 * snapshot from a Koin-injected ServerHealthRegistry and maps each server's ServerState to a
 * status pill.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.seldaro.ai.common.Constants
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.CopyableField
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.SettingsViewModel

import org.koin.compose.koinInject

/**
 * Settings card surfacing the MCP bearer token, with copy + rotate
 * affordances, plus a notice for a legacy shared credential when one exists.
 */
@Composable
fun McpAuthSection(
    vm: SettingsViewModel,
    modifier: Modifier = Modifier,
) {
    // Each collected State is read through .value inside the branches below, so only the parts
    // that read a changed value recompose.
    val bearerToken = vm.mcpBearerToken.collectAsState()
    // A null value means there is no legacy credential to warn about, so the notice block is
    // skipped entirely.
    val legacyBanner = vm.legacyCredentialBanner.collectAsState()
    val sharedBearerRevoked = vm.sharedBearerRevoked.collectAsState()

    // Refresh on entry, not only on interaction.
    LaunchedEffect(Unit) { vm.refreshMcpCredentialState() }

    // The notice belongs to neither the populated nor the empty branch.
    legacyBanner.value?.let { notice ->
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // An expired shared credential shows as Danger; one that is still valid shows as
            // Warning.
            ErrorBanner(
                message = notice.message,
                status = if (notice.expired) AiStatus.Danger else AiStatus.Warning,
            )
            // The log line runs as soon as the view model call returns, and the notice disappears
            // only once legacyCredentialBanner emits null.
            SecondaryButton(
                text = "Revoke shared token",
                onClick = {
                    vm.revokeLegacyMcpCredential()
                    Logger.i("SettingsScreen", "Revoked the legacy shared MCP bearer token")
                },
                size = AiButtonSize.Compact,
            )
        }
    }

    // The card is emitted as a sibling after the notice column, not nested in it, so the caller's
    // layout decides how the two stack.
    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = "Bearer Token",
        titleTrailing = {
            SecondaryButton(
                text = "Rotate",
                icon = Icons.Default.Refresh,
                size = AiButtonSize.Compact,
                onClick = {
                    vm.regenerateMcpToken()
                    Logger.i("SettingsScreen", "Rotated MCP bearer token")
                },
            )
        },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            Text(
                text = "Used to authenticate external MCP clients (Claude Desktop, Cursor, VS Code). Add this token as the Authorization header: Bearer <token>",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )

            // Renders only the stored token value; without one, explains why.
            when (val token = bearerToken.value) {
                // A missing token has two meanings, told apart by sharedBearerRevoked: a
                // deliberate revoke or a token never generated.
                null -> {
                    // For example, a null token with the flag true shows the neutral revoked text,
                    // while a null token with the flag false shows the setup hint in the danger
                    // colour.
                    if (sharedBearerRevoked.value) {
                        Text(
                            text = "Revoked. It authenticates nothing, and it is not re-created when " +
                                "the app restarts. Give each client its own credential in Settings → " +
                                "MCP Clients, or press Rotate only if you deliberately want a shared " +
                                "token back.",
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textSecondary,
                        )
                    } else {
                        Text(
                            text = "No token generated yet. Launch the desktop app to auto-generate one.",
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.danger.fg,
                        )
                    }
                }
                else -> CopyableField(value = token)
            }
        }
    }
}

/**
 * Explains that MCP bearer-token management needs the desktop app, with a
 * link to download it.
 */
@Composable
fun McpAuthUnavailableCard(modifier: Modifier = Modifier) {
    // The handler is read during composition because CompositionLocal.current cannot be read
    // inside the non-composable onClick lambda.
    val uriHandler = LocalUriHandler.current
    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = "Not available on this platform",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null contentDescription marks the icon as decorative, so screen readers
                // announce only the adjacent text.
                Icon(
                    imageVector = Icons.Default.Computer,
                    contentDescription = null,
                    tint = AiTheme.colors.textTertiary,
                    modifier = Modifier.size(18.dp),
                )
                Text(
                    text = "The MCP server (localhost:19281) runs in the Example desktop app. " +
                        "Install it to generate and manage a bearer token for external MCP clients " +
                        "(Claude Desktop, Cursor, VS Code).",
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textSecondary,
                )
            }
            GhostButton(
                text = "Download the desktop app",
                size = AiButtonSize.Compact,
                onClick = { uriHandler.openUri("https://download.example/") },
            )
        }
    }
}

/**
 * Read-only status display of the desktop app's local servers, sourced
 * from [ServerHealthRegistry].
 */
@Composable
fun HttpServerSection(
    modifier: Modifier = Modifier,
    health: ServerHealthRegistry = koinInject(),
) {
    // The by delegate makes each new snapshot from the registry recompose both status rows.
    val snapshot by health.snapshot.collectAsState()
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            // These ports are also written out in the text of McpAuthUnavailableCard, so a port
            // change must update it too.
            ServerStatusRow(name = "VS Code Extension API", port = Constants.LOCAL_API_PORT, state = snapshot.localApiServer)
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            // Each row receives its own field from the same snapshot, so both rows always reflect
            // one consistent reading.
            ServerStatusRow(name = "MCP SSE Server", port = Constants.MCP_HTTP_PORT, state = snapshot.mcpServer)
        }
    }
}

@Composable
private fun ServerStatusRow(name: String, port: Int, state: ServerState) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the name column take all remaining width, which pushes the status pill
        // to the row's trailing edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(text = name, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            Text(text = "Port $port", style = AiTheme.type.codeSmall, color = AiTheme.colors.textTertiary)
        }
        // The when must cover every ServerState, so adding a state fails to compile until it gets
        // a mapping here. Only Running and Starting pulse, for example Starting gives Warning with
        // a pulsing dot, while Failed and Unavailable render static.
        val (status, showDot) = when (state) {
            ServerState.Running -> AiStatus.Success to true
            ServerState.Starting -> AiStatus.Warning to true
            ServerState.Failed -> AiStatus.Danger to false
            ServerState.Unavailable -> AiStatus.Neutral to false
        }
        // The pill text is the state's own name, so renaming a ServerState value changes the label
        // users see.
        StatusPill(text = state.name, status = status, pulse = showDot)
    }
}
