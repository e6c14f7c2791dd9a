/*
 * Four settings-panel composables, each drawing a PanelCard that holds a spaced column. The
 * telemetry toggle gets its checked state from a flow and writes through TelemetryToggle, so the
 * switch shows whatever that flow emits next. The team-sync and embeddings toggles keep their own
 * remembered state. That state is read once from the service or the Settings store, and each tap
 * writes both the local state and the backing store. The embeddings caption also depends on the
 * registry's status flow. AboutSection shows read-only values from Constants and SeldaroModelInfo
 * and passes a tap on the licenses row to the caller's callback.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.SeldaroModelInfo
import com.seldaro.ai.common.Constants
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

@Composable
internal fun TelemetrySection(telemetry: Telemetry, modifier: Modifier = Modifier) {
    // The switch state comes only from this flow. onCheckedChange below never sets it directly, so
    // the switch moves only after TelemetryToggle.set leads the flow to emit a new value.
    val enabled by TelemetryToggle.enabledFlow(telemetry).collectAsState()
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            SettingToggleRow(
                title = "Share anonymous usage stats",
                description = "Helps us prioritise features. No code, paths, or filenames — only event names and a random install ID.",
                checked = enabled,
                onCheckedChange = { TelemetryToggle.set(telemetry, it) },
            )
            // The wording and the colour both follow the same flag, so the caption always agrees
            // with the switch.
            Text(
                text = if (enabled) "Telemetry is on. You can opt out anytime." else "Telemetry is off. Nothing is sent.",
                style = AiTheme.type.caption,
                color = if (enabled) AiTheme.colors.success.fg else AiTheme.colors.textSecondary,
            )
        }
    }
}

@Composable
internal fun TeamKnowledgeSyncSection(syncService: KnowledgeSyncService, modifier: Modifier = Modifier) {
    // remember reads isEnabled() only once, when the section enters composition. A change made
    // elsewhere through syncService shows up here only after the section is recomposed from
    // scratch.
    var enabled by remember { mutableStateOf(syncService.isEnabled()) }
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // The local state is set before the service is called, so the switch and caption
            // update on this frame whatever setEnabled does afterwards.
            SettingToggleRow(
                title = "Sync team knowledge",
                description = "Share curated knowledge — recorded decisions, concepts, annotations, and PR rationales — with your workspace, and pull your teammates' entries. Only curated knowledge syncs: never code, file contents, or the raw symbol index. Summaries are redacted for secrets before leaving this machine.",
                checked = enabled,
                onCheckedChange = {
                    enabled = it
                    syncService.setEnabled(it)
                },
            )
            Text(
                text = if (enabled) "Team sync is on. Curated entries sync ~30s after changes." else "Team sync is off. Nothing is shared.",
                style = AiTheme.type.caption,
                color = if (enabled) AiTheme.colors.success.fg else AiTheme.colors.textSecondary,
            )
        }
    }
}

@Composable
internal fun SemanticEmbeddingsSection(
    registry: EmbeddingProviderRegistry,
    settings: Settings,
    modifier: Modifier = Modifier,
) {
    // A missing key reads as true, so a fresh install shows embeddings as on. Renaming
    // "embeddings_enabled" here would leave the stored choice under the old key unread.
    var enabled by remember {
        mutableStateOf(settings.getBoolean("embeddings_enabled", true))
    }
    // Each emission from registry.status recomposes this section, so the caption follows the
    // latest provider and chunk counts.
    val status by registry.status.collectAsState()
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            SettingToggleRow(
                title = "Semantic code embeddings",
                description = "After each index pass, embed code chunks with a local model " +
                    "(loaded engine model, or Ollama's nomic-embed-text) to power hybrid " +
                    "meaning-based search. Vectors are computed and stored on this machine only.",
                checked = enabled,
                onCheckedChange = {
                    enabled = it
                    settings.putBoolean("embeddings_enabled", it)
                },
            )
            // The order of the branches matters. The off state wins even when a provider is
            // available, and the missing-provider hint shows only when the toggle is on. With
            // provider "p", 12 embedded and 3 pending, the result is "Provider: p. Last pass: 12
            // embedded / 3 pending.". With both counts at 0 it is just "Provider: p.".
            val statusText = when {
                !enabled -> "Embeddings are off. Search falls back to text matching."
                !status.available -> "No embedding provider detected — load an engine model, or install Ollama and run `ollama pull nomic-embed-text`."
                else -> "Provider: ${status.providerId}." +
                    if (status.embeddedChunks > 0 || status.pendingChunks > 0)
                        " Last pass: ${status.embeddedChunks} embedded / ${status.pendingChunks} pending."
                    else ""
            }
            // The success colour needs both the toggle on and a provider available. Either
            // condition failing falls back to secondary text.
            Text(
                text = statusText,
                style = AiTheme.type.caption,
                color = if (enabled && status.available) AiTheme.colors.success.fg else AiTheme.colors.textSecondary,
            )
        }
    }
}

@Composable
internal fun AboutSection(onOpenNotices: () -> Unit, modifier: Modifier = Modifier) {
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // mono draws the version string in a fixed-width style, unlike the other rows.
            KeyValueRow(
                key = "Version",
                value = Constants.APP_VERSION,
                mono = true,
            )
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            // Only the count of supported extensions is shown, not the extensions themselves.
            KeyValueRow(
                key = "Supported Extensions",
                value = "${Constants.supportedExtensions.size} file types",
            )
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            Column(
                modifier = Modifier.padding(vertical = AiSpacing.xs),
            ) {
                Text(
                    text = "Parsed Languages (${Constants.parsedLanguages.size})",
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textSecondary,
                )
                Spacer(modifier = Modifier.height(AiSpacing.xs))
                // sorted() builds an ordered copy on each recomposition, so the list is
                // alphabetical however Constants stores it. String ordering is case-sensitive, so
                // capitalised names come before lowercase ones.
                Text(
                    text = Constants.parsedLanguages.sorted().joinToString(", "),
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textTertiary,
                )
            }
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            // Tapping the row opens the bundled licenses screen.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .seldaroPress(onClick = onOpenNotices)
                    .padding(vertical = AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "Open Source Licenses", style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
                // The weighted spacer takes up the free width, pushing "View" to the trailing edge
                // of the row.
                Spacer(modifier = Modifier.weight(1f))
                Text(text = "View", style = AiTheme.type.bodyStrong, color = AiTheme.colors.accent)
            }
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            Column(
                modifier = Modifier.padding(vertical = AiSpacing.xs),
            ) {
                Text(
                    text = "Model Training Data",
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textSecondary,
                )
                // The same sm minus 2dp gap is used under the heading and after every dataset
                // entry, so the entries are evenly spaced.
                Spacer(modifier = Modifier.height(AiSpacing.sm - 2.dp))
                // Attribution sourced from SeldaroModelInfo.TRAINING_DATASETS.
                SeldaroModelInfo.TRAINING_DATASETS.forEach { dataset ->
                    Text(
                        text = "${dataset.name} · ${dataset.license}",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textPrimary,
                    )
                    // A blank note is skipped entirely, so such an entry takes just its
                    // name-and-license line plus the trailing spacer.
                    if (dataset.note.isNotBlank()) {
                        Text(
                            text = dataset.note,
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textTertiary,
                        )
                    }
                    Spacer(modifier = Modifier.height(AiSpacing.sm - 2.dp))
                }
            }
        }
    }
}
