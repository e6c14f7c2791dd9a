/*
 * Shows a dashboard card of live MCP client sessions, one row per session, each with a revoke
 * action that needs confirming in a dialog. The card gets the registry from the global Koin root
 * scope and collects its sessions as Compose state, so every change redraws the count pill and the
 * list. Each row gets a remembered callback that launches `registry.revoke` in the card's
 * coroutine scope. A row keeps its own confirm flag, and only the dialog's Revoke button runs that
 * callback. Two helpers turn a client id into a display label and a timestamp into a coarse age.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.McpSession
import com.seldaro.ai.mcp.McpSessionRegistry
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatformTools

/**
 * Dashboard panel listing the MCP client sessions tracked by
 * [McpSessionRegistry], each with a confirmable revoke action.
 */
@Composable
fun ConnectedClientsCard() {
    // `remember` has no keys, so the lookup runs once while the card stays in composition, and a
    // failed lookup is not retried until the card is composed again.
    val registry = remember {
        // Resolve through runCatching so the card renders nothing rather
        // than crashing the dashboard if the registry can't be resolved.
        runCatching {
            KoinPlatformTools.defaultContext().get()
                .scopeRegistry.rootScope.get<McpSessionRegistry>()
        }.getOrNull()
    } ?: return
    // Each new emission from the registry's sessions updates this value and recomposes both the
    // pill and the rows.
    val sessions by registry.sessions.collectAsState()
    // The scope belongs to this card's composition, so revoke coroutines launched here are
    // cancelled if the card leaves composition.
    val scope = rememberCoroutineScope()

    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title = "Connected clients",
        titleTrailing = {
            StatusPill(
                text = "${sessions.size} live",
                status = if (sessions.isEmpty()) AiStatus.Neutral else AiStatus.Success,
                pulse = sessions.isNotEmpty(),
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp)) {
            if (sessions.isEmpty()) {
                Text(
                    "No clients have talked to the bus yet. Configure Claude Desktop, Cursor, Zed, or any MCP-aware client to point at http://localhost:19281 with your bearer token.",
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textSecondary,
                )
            } else {
                // The callback is keyed on the session object, so a new session value builds a new
                // lambda and the id it revokes stays current.
                sessions.forEach { session ->
                    val kill: () -> Unit = remember(scope, registry, session) {
                        { scope.launch { registry.revoke(session.id) } }
                    }
                    ConnectedClientRow(session = session, onRevoke = kill)
                }
            }
        }
    }
}

@Composable
fun ConnectedClientRow(
    session: McpSession,
    onRevoke: () -> Unit,
) {
    val colors = AiTheme.colors
    // One accent per client id: drawn at 12% alpha for the badge background and at full strength
    // for the icon tint.
    val accent = AiPalette.client(session.clientId)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp),
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(AiRadius.sm))
                .background(accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.Cloud,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = accent,
            )
        }
        // The weight takes the leftover width, which keeps the Revoke button at the end of the row
        // however long the label is.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                prettyClientLabel(session.clientId),
                style = AiTheme.type.bodyStrong,
                color = colors.textPrimary,
            )
            // The age is computed only when this text is composed, so it goes stale until
            // something recomposes the row, such as a new session value.
            Text(
                "${session.requestCount} req · last activity ${relativeAge(session.lastActivityAt)}",
                style = AiTheme.type.caption,
                color = colors.textSecondary,
            )
        }
        // The first Revoke tap only opens the dialog, and nothing is revoked until its confirm
        // button is pressed.
        var confirm by remember { mutableStateOf(false) }
        GhostButton(
            "Revoke",
            onClick = { confirm = true },
            size = AiButtonSize.Compact,
        )
        if (confirm) {
            AlertDialog(
                onDismissRequest = { confirm = false },
                icon = { Icon(Icons.Default.Warning, contentDescription = null) },
                title = { Text("Revoke ${prettyClientLabel(session.clientId)}?") },
                text = { Text("The client will have to reconnect with a valid bearer token.") },
                confirmButton = {
                    DangerButton("Revoke", {
                        // The dialog is closed before the callback runs, so it does not stay open
                        // while the revoke coroutine is in flight.
                        confirm = false
                        onRevoke()
                    })
                },
                dismissButton = {
                    GhostButton("Cancel", { confirm = false })
                },
            )
        }
    }
}

/**
 * Known ids map to fixed labels. Any other id is split on hyphens and each part gets a title-cased
 * first character, so "my-agent-x" becomes "My Agent X".
 */
fun prettyClientLabel(id: String): String = when (id) {
    "claude-desktop" -> "Claude Desktop"
    "cursor" -> "Cursor"
    "zed" -> "Zed"
    "cline" -> "Cline"
    "continue" -> "Continue"
    "windsurf" -> "Windsurf"
    "unknown" -> "Unknown client"
    else -> id
        .split('-')
        .joinToString(" ") { part ->
            part.replaceFirstChar { it.titlecase() }
        }
}

fun relativeAge(at: Instant): String {
    // The gap is clamped at zero, so a timestamp ahead of the local clock reads as "just now" and
    // not as a negative age.
    val ms = (Clock.System.now().toEpochMilliseconds() - at.toEpochMilliseconds()).coerceAtLeast(0L)
    // Integer division truncates at each step. For example, 90 s gives "1m ago", 3599 s gives "59m
    // ago", 7200 s gives "2h ago" and 90000 s gives "1d ago".
    val s = ms / 1000
    return when {
        s < 60 -> "just now"
        s < 3600 -> "${s / 60}m ago"
        s < 86_400 -> "${s / 3600}h ago"
        else -> "${s / 86_400}d ago"
    }
}
