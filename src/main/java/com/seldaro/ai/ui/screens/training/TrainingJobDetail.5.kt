package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.CodeBlock
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.TrainingHost

@Composable
private fun LogsTab(summary: TrainingJobSummary, state: JobsUiState, environment: TrainingEnvironment) {
    var level by rememberSaveable { mutableStateOf(LogLevel.ALL) }
    val copy = rememberClipboardCopy()
    val uri = LocalUriHandler.current
    // A missing snapshot reads as no lines, so the block shows its placeholder.
    val allLines = state.snapshot?.logTail ?: emptyList()
    val visible = allLines.filter {
        when (level) {
            LogLevel.ALL, LogLevel.INFO -> true
            LogLevel.WARNING -> logLevelOf(it) != LogLevel.INFO
            // WARNING keeps every line that logLevelOf does not rate INFO, so errors show too;
            // ERROR keeps only errors.
            LogLevel.ERROR -> logLevelOf(it) == LogLevel.ERROR
        }
    }
    // logTail holds only the last lines; on a local host the full stderr.log
    // can be opened from its path under the training root.
    val logPath = state.trainingRoot
        ?.takeIf { state.host is TrainingHost.Local }
        ?.let { root ->
            val sep = if (root.contains('\\') && !root.contains('/')) "\\" else "/"
            // Trailing separators are trimmed first so none doubles, e.g. root "C:\train\" with id
            // "a1" gives "C:\train\runs\a1\stderr.log".
            listOf(root.trimEnd('/', '\\'), "runs", summary.id, "stderr.log").joinToString(sep)
        }
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            // The INFO chip is left out because INFO already filters the same as ALL.
            LogLevel.entries.filter { it != LogLevel.INFO }.forEach { l ->
                FilterChip(
                    selected = level == l,
                    onClick = { level = l },
                    label = { Text(l.name.lowercase().replaceFirstChar { it.uppercase() }, style = AiTheme.type.caption) },
                )
            }
            // Copies only the lines that pass the current filter, not the whole tail.
            GhostButton("Copy", onClick = { copy(visible.joinToString("\n")) }, leadingIcon = Icons.Default.ContentCopy, size = AiButtonSize.Compact)
            // Shown only when a local path was built and the environment has a file system.
            if (logPath != null && environment.fileSystem != null) {
                GhostButton("Open file", onClick = { uri.openUri(fileUri(logPath)) }, leadingIcon = Icons.Default.FolderOpen, size = AiButtonSize.Compact)
            }
        }
        // The count is of all tail lines, whatever the filter hides.
        Caption("The last ${allLines.size} lines of stderr.log, redacted on the host (tokens and keys never leave it).")
        CodeBlock(
            text = visible.joinToString("\n").ifEmpty { "(no log lines yet)" },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
