package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.training.JobArtifact
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.TrainingHost

/**
 * Card for one job artifact showing its title, verification and registration pills, size and hash,
 * path, and the actions it allows.
 */
@Composable
private fun ArtifactRow(
    artifact: JobArtifact,
    state: JobsUiState,
    environment: TrainingEnvironment,
    onReveal: (Any) -> Unit,
    onChat: (String) -> Unit,
    onCompare: (String) -> Unit,
) {
    PanelCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null variant is dropped, so the title is either "kind" or "kind · variant".
                Text(
                    text = listOfNotNull(
                        artifact.kind,
                        artifact.variant?.let { it },
                    ).joinToString(" · "),
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.bodyStrong,
                )
                // The pill shows the raw verification text. Both "failed" and "gate_failed" map to
                // Danger, and any unrecognised value falls back to Neutral.
                artifact.verification?.let {
                    StatusPill(
                        text = it,
                        status = when (it) {
                            "passed" -> AiStatus.Success
                            "failed", "gate_failed" -> AiStatus.Danger
                            else -> AiStatus.Neutral
                        },
                    )
                }
                artifact.registeredModelId?.let { StatusPill("registered", AiStatus.Info) }
            }
            // The hash is cut to its first 16 characters, and the hash part is left out when
            // sha256 is null.
            val info = listOfNotNull(
                TrainingFormat.bytes(artifact.bytes),
                artifact.sha256?.let { "sha256 ${it.take(16)}…" },
            ).joinToString(" · ")
            Caption(info)
            Text(
                text = artifact.path,
                color = AiTheme.colors.textTertiary,
                style = AiTheme.type.codeSmall,
            )
            // Chat and compare are offered only for registered artifacts of the
            // kinds chat can run (gguf*, model).
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Chat gets an id derived from the host, while Compare and both test tags use the
                // raw registered id.
                artifact.registeredModelId?.let { registeredId ->
                    val chatId = chatIdFor(state.host, registeredId)
                    // Any kind starting with "gguf" counts as runnable, so suffixed kinds such as
                    // "gguf-q4" qualify as well as plain "gguf".
                    val runnable =
                        artifact.kind.startsWith("gguf") || artifact.kind == "model"
                    if (runnable) {
                        SecondaryButton(
                            text = "Chat with this model",
                            onClick = { onChat(chatId) },
                            modifier = Modifier.testTag(
                                "ai.training.job.chat.$registeredId",
                            ),
                            icon = Icons.AutoMirrored.Filled.Chat,
                            size = AiButtonSize.Compact,
                        )
                        GhostButton(
                            text = "Compare",
                            onClick = { onCompare(registeredId) },
                            modifier = Modifier.testTag(
                                "ai.training.job.compare.$registeredId",
                            ),
                            icon = Icons.Default.CompareArrows,
                            size = AiButtonSize.Compact,
                        )
                    }
                }
                // Reveal is shown only for a local host with a file system. Backslashes become
                // slashes before the last segment is dropped, so "C:\runs\a\out.gguf" opens
                // "C:/runs/a". A path with no separator is passed through whole.
                if (state.host is TrainingHost.Local && environment.fileSystem != null) {
                    GhostButton(
                        text = "Reveal",
                        onClick = {
                            val dir = artifact.path.replace('\\', '/')
                                .substringBeforeLast('/')
                            onReveal(FileUris.of(dir))
                        },
                        icon = Icons.Default.FolderOpen,
                        size = AiButtonSize.Compact,
                    )
                }
            }
        }
    }
}
