package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import com.seldaro.ai.training.JobArtifact
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.JobsUiState

@Composable
private fun ArtifactsTab(
    detail: TrainingJobDetail?,
    state: JobsUiState,
    environment: TrainingEnvironment,
    onChatWith: (String) -> Unit,
    onCompare: (String) -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    // A null detail is treated the same as a job with no artifacts.
    val artifacts = detail?.artifacts.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // The caption shows only when the list is empty. Otherwise the loop below draws one row
        // per artifact.
        if (artifacts.isEmpty()) {
            Caption("No artifacts yet — they are written when training finishes.")
        }
        artifacts.forEach { artifact ->
            ArtifactRow(
                artifact = artifact,
                state = state,
                environment = environment,
                onChatWith = onChatWith,
                onCompare = onCompare,
                reveal = { url ->
                    // Failures to open the link are ignored
                    runCatching { uriHandler.openUri(url) }
                },
            )
        }
    }
}

@Composable
private fun ArtifactRow(
    artifact: JobArtifact,
    state: JobsUiState,
    environment: TrainingEnvironment,
    onChatWith: (String) -> Unit,
    onCompare: (String) -> Unit,
    reveal: (String) -> Unit,
) {
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        `ArtifactRow$lambda$0`(artifact, state, environment, reveal, onChatWith, onCompare, this)
    }
}

private inline fun selectLogLevel(
    level: LogLevel,
    minLevel: MutableState<LogLevel>,
) {
    `LogsTab$lambda$2`(minLevel, level)
}

private inline fun joinLogLines(
    onCopyLogs: (String) -> Unit,
    filtered: List<LogLine>,
) {
    // Each entry becomes one line through its toString. An empty filter still calls onCopyLogs,
    // with an empty string.
    onCopyLogs(filtered.joinToString("\n"))
}

private inline fun openLogUri(
    scope: FlowRowScope,
    uriHandler: UriHandler,
    link: String,
) {
    // Any exception from opening the link is caught and dropped, so a bad link never crashes the
    // screen. The link goes through FileUris.of before it is opened.
    runCatching { uriHandler.openUri(FileUris.of(link)) }
}
