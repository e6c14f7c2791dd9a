/*
 * Renders the dashboard's top header: a page header carrying an MCP server status pill, an
 * optional activity badge, and an error banner when the MCP server has failed. DashPageHeader
 * chooses the badge and banner from its parameters. ServerHealthPill maps each ServerState to a
 * labelled pill. AutoReindexPill keeps a clock value refreshed so that relativeTime can turn
 * elapsed milliseconds into short "ago" text.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.seldaro.ai.platform.ServerHealthSnapshot
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.StatusPill

import kotlin.time.Clock

import kotlinx.coroutines.delay

// Suffixes appended to the numeric part of a relative time.
private val L10n_RelativeTime = mapOf(
    "seconds" to "s ago",
    "minutes" to "m ago",
    "hours" to "h ago",
    "days" to "d ago",
)

@Composable
fun DashPageHeader(
    serverHealth: ServerHealthSnapshot,
    onRetryServers: (() -> Unit)? = null,
    autoReindexEnabled: Boolean = false,
    autoReindexLastRunAt: Long? = null,
    autoReindexPending: Int = 0,
    indexedProjectCount: Int = 0,
    startupCatchUpRunning: Boolean = false,
    startupCatchUpFilesTotal: Int = 0,
    startupCatchUpFilesProcessed: Int = 0,
) {
    Column {
        PageHeader(
            title = "Dashboard",
            subtitle = "Your code intelligence workspace",
            actions = { ServerHealthPill(serverHealth.mcpServer) },
            badge = when {
                // Startup catch-up outranks the auto re-index badge. Both require at least one
                // indexed project; otherwise the badge is null and none is shown.
                startupCatchUpRunning && indexedProjectCount > 0 -> ({
                    StatusPill(
                        text = "Catching up $startupCatchUpFilesProcessed/$startupCatchUpFilesTotal files…",
                        status = AiStatus.Info,
                        pulse = true,
                    )
                })
                autoReindexEnabled && indexedProjectCount > 0 -> ({
                    AutoReindexPill(
                        projectCount = indexedProjectCount,
                        lastRunAt = autoReindexLastRunAt,
                        pending = autoReindexPending,
                    )
                })
                else -> null
            },
        )
        // Surface the most actionable detail: MCP failure cause when present.
        if (serverHealth.mcpServer == ServerState.Failed) {
            // Falls back to a fixed message when no error text was captured. onRetry is passed
            // through as given, so it may be null.
            ErrorBanner(
                message = serverHealth.mcpErrorMessage
                    ?: "Server failed to start (no error message captured)",
                onRetry = onRetryServers,
            )
        }
    }
}

@Composable
fun ServerHealthPill(state: ServerState) {
    when (state) {
        ServerState.Running -> StatusPill("MCP Server Running", AiStatus.Success, pulse = true)
        ServerState.Starting -> StatusPill("MCP Server Starting…", AiStatus.Warning, pulse = true)
        ServerState.Failed -> StatusPill("MCP Server Failed", AiStatus.Danger)
        ServerState.Unavailable -> StatusPill("MCP Server (local desktop only)", AiStatus.Neutral)
    }
}

/** Pill for the auto re-index worker. Shows project count and
 *  last-run recency. The "syncing" state takes priority over the
 *  recency text while files are pending. */
@Composable
fun AutoReindexPill(projectCount: Int, lastRunAt: Long?, pending: Int) {
    // Tick every 15 seconds so the relative-time text stays fresh.
    val nowState = remember { mutableStateOf(Clock.System.now().toEpochMilliseconds()) }
    // Keying on lastRunAt and pending restarts the loop whenever either changes, which also
    // refreshes nowState at once. Compose cancels the loop when the pill leaves composition.
    LaunchedEffect(lastRunAt, pending) {
        while (true) {
            nowState.value = Clock.System.now().toEpochMilliseconds()
            delay(15_000)
        }
    }
    // Pending work hides the recency text, and a null lastRunAt shows only the project count. For
    // example, pending = 1 gives "Syncing 1 file…", and pending = 0 with lastRunAt 90 s ago and 2
    // projects gives "Synced 1m ago · 2 projects".
    val text = when {
        pending > 0 -> "Syncing $pending ${if (pending == 1) "file" else "files"}…"
        lastRunAt == null -> "Watching $projectCount ${if (projectCount == 1) "project" else "projects"}"
        else -> "Synced ${relativeTime(nowState.value - lastRunAt)} · " +
            "$projectCount ${if (projectCount == 1) "project" else "projects"}"
    }
    StatusPill(
        text = text,
        status = AiStatus.Info,
        pulse = pending > 0,
    )
}

/**
 * Each unit is chosen by the elapsed seconds, and integer division truncates. For example,
 * 7_199_000 ms is 7199 s, which falls under 86_400, so it gives 7199 / 3600 = "1h ago".
 */
fun relativeTime(deltaMs: Long): String {
    // Negative deltas, such as a lastRunAt later than the current clock, clamp to zero and read
    // "0s ago".
    val sec = (deltaMs / 1000).coerceAtLeast(0)
    return when {
        sec < 60 -> "${sec}${L10n_RelativeTime.getValue("seconds")}"
        sec < 3600 -> "${sec / 60}${L10n_RelativeTime.getValue("minutes")}"
        sec < 86_400 -> "${sec / 3600}${L10n_RelativeTime.getValue("hours")}"
        else -> "${sec / 86_400}${L10n_RelativeTime.getValue("days")}"
    }
}
