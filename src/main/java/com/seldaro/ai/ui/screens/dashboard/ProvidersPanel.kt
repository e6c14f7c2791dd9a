/*
 * Renders a dashboard card that summarizes AI provider connectivity: a header showing a spinner or
 * the seconds since the last check, a summary line with icon and counts, an optional timeout
 * warning, and one row per provider. The last non-empty health map is kept in saveable state as
 * strings so the summary counts can still be shown when an empty map arrives. ProviderRow draws
 * each row, and the two private helpers choose its brand color and icon from the provider id.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusDot
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * All inputs are keyed by provider identifier; providers supplies the order and display names,
 * while the two maps may be partial or empty.
 */
@Composable
fun ProvidersPanel(
    providers: List<AIProvider>,
    providerHealth: Map<String, Boolean>,
    providerLatencyMs: Map<String, Long>,
    providersChecking: Boolean,
    lastCheckedSecondsAgo: Long?,
    modifier: Modifier = Modifier
) {
    // Last known health, saved as "id=true/false" strings
    var cachedHealth by rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    // Only a non-empty map overwrites the cache, so an empty update keeps the previous snapshot
    // instead of wiping it; the value is flattened to strings so rememberSaveable can store it.
    LaunchedEffect(providerHealth) {
        if (providerHealth.isNotEmpty()) {
            cachedHealth = providerHealth.map { (k, v) -> "$k=$v" }
        }
    }
    // The summary counts use this map, falling back to the cache; the rows below still read the
    // live providerHealth map.
    val effectiveHealth: Map<String, Boolean> = if (providerHealth.isNotEmpty()) providerHealth
        else cachedHealth.mapNotNull { entry ->
            val idx = entry.lastIndexOf('=')
            // Splitting at the last '=' keeps any earlier '=' inside the id, and only the exact
            // text "true" parses as online; entries with no '=' are dropped.
            if (idx >= 0) entry.substring(0, idx) to (entry.substring(idx + 1) == "true") else null
        }.toMap()

    // If the connectivity check is still running after 10 seconds,
    // show a warning instead of only a spinner.
    var checkTimedOut by remember { mutableStateOf(false) }
    // Keyed on providersChecking, so every change cancels the running timer and resets the flag;
    // when checking stops the warning disappears at once.
    LaunchedEffect(providersChecking) {
        checkTimedOut = false
        if (providersChecking) {
            // The inner delay never finishes, so this block always yields null after 10 seconds
            // unless the effect is cancelled first; checkTimedOut becomes true only when a check
            // has run without interruption for that long.
            val completed = withTimeoutOrNull(10_000L) {
                delay(Long.MAX_VALUE)
                true
            }
            checkTimedOut = completed == null
        }
    }

    val onlineCount = effectiveHealth.values.count { it }
    // With 3 detected providers and health {a=true, b=false}, onlineCount is 1 and totalCount is
    // 3, giving "1 of 3 online"; the health map sets the total only when nothing was detected.
    val totalCount = if (providers.isNotEmpty()) providers.size else effectiveHealth.size
    val colors = AiTheme.colors

    PanelCard(
        modifier = modifier,
        title = "AI Providers",
        titleTrailing = {
            if (providersChecking) {
                // While checking, the spinner replaces the age label; the label is shown only when
                // an age is known.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.accent,
                    strokeWidth = 2.dp
                )
            } else if (lastCheckedSecondsAgo != null) {
                Text(
                    text = "${lastCheckedSecondsAgo}s ago",
                    color = colors.textTertiary,
                    style = AiTheme.type.caption,
                )
            }
        }
    ) {
        // Status summary
        val allOnline = !providersChecking && totalCount > 0 && onlineCount == totalCount
        // Both flags stay false while checking or when there are no providers, so no icon appears
        // and the text keeps the secondary color in those states.
        val someOffline = !providersChecking && totalCount > 0 && onlineCount < totalCount

        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (allOnline) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.success.fg,
                    )
                } else if (someOffline) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.danger.fg,
                    )
                }
                // The order of these branches matters: the checking message wins over counts, and
                // the zero-provider message is chosen before any count comparison.
                Text(
                    text = when {
                        providersChecking -> "Checking connectivity…"
                        totalCount == 0 -> "No providers configured"
                        allOnline -> "All $totalCount providers online"
                        else -> "$onlineCount of $totalCount online"
                    },
                    color = when {
                        allOnline -> colors.success.fg
                        someOffline -> colors.danger.fg
                        else -> colors.textSecondary
                    },
                    style = AiTheme.type.caption,
                )
            }

            // Shown alongside the spinner, not instead of it, because providersChecking stays true
            // while the banner is visible.
            if (checkTimedOut) {
                ErrorBanner(
                    message = "Couldn't reach providers — the connectivity check is taking longer than expected.",
                    status = AiStatus.Warning
                )
            }

            HorizontalDivider(color = colors.borderSubtle)

            // Provider rows
            // Get providers from detected list; if empty, fall back to keys in providerHealth
            val detectedIds = providers.map { it.identifier }
            // When no providers were detected, the ids come from the live health map, not the
            // cache, so an empty health map leads to the placeholder text.
            val availableIds = if (detectedIds.isNotEmpty()) detectedIds
                               else providerHealth.keys.toList()

            if (availableIds.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = AiSpacing.md),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Configure API keys in Settings to enable providers.",
                        color = colors.textSecondary,
                        style = AiTheme.type.body,
                    )
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The index is used only to place dividers between rows, so there is none
                    // after the last row.
                    availableIds.forEachIndexed { idx, id ->
                        val provider = providers.find { it.identifier == id }
                        val name = provider?.name ?: id
                        // Missing map entries pass null, which ProviderRow shows as an unknown
                        // status and no latency text.
                        ProviderRow(name, id, providerHealth[id], providerLatencyMs[id])
                        if (idx < availableIds.lastIndex) {
                            HorizontalDivider(color = colors.borderSubtle)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one provider line: a tinted icon tile, the name taking the remaining width, optional
 * latency text and a status dot.
 */
@Composable
private fun ProviderRow(name: String, id: String, online: Boolean?, latencyMs: Long?) {
    val colors = AiTheme.colors
    val brand = providerColor(id)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AiSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Provider icon
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(AiRadius.sm))
                .background(brand.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = providerIcon(id),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = brand,
            )
        }

        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = AiTheme.type.bodyStrong,
        )

        // Latency
        if (latencyMs != null) {
            // Latency colors: below 500 ms is success, 500 to 1999 ms is warning, and 2000 ms or
            // more is danger, so 1200ms is drawn in the warning color.
            Text(
                text = "${latencyMs}ms",
                color = when {
                    latencyMs < 500L -> colors.success.fg
                    latencyMs < 2000L -> colors.warning.fg
                    else -> colors.danger.fg
                },
                style = AiTheme.type.codeSmall,
            )
        }

        // Status dot
        val status = when (online) {
            true -> AiStatus.Success
            false -> AiStatus.Danger
            null -> AiStatus.Neutral
        }
        // Three-state mapping: true is success, false is danger, and null (no health entry for
        // this id) is neutral.
        StatusDot(status = status)
    }
}

/**
 * The same brand color tints the icon and, at 10% alpha, fills the tile behind it.
 */
private fun providerColor(id: String): Color = AiPalette.provider(id)

/**
 * Case-insensitive substring match, so an id like "LocalAI" or "my-ollama" gets the computer icon
 * and every other id gets the cloud icon.
 */
private fun providerIcon(id: String): ImageVector = when {
    id.contains("ollama", ignoreCase = true) || id.contains("local", ignoreCase = true) ->
        Icons.Default.Computer
    else -> Icons.Default.Cloud
}
