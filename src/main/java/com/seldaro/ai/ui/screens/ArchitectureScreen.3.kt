package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// File list on the left; dependencies and dependents of the selected file on the right.
@Composable
private fun DependencyView(
    files: List<FileListResult>,
    selectedFile: FileListResult?,
    dependencies: List<DependencyResult>,
    dependents: List<DependencyResult>,
    onFileSelect: (FileListResult) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PanelCard(
            modifier = Modifier
                .widthIn(min = 220.dp, max = 480.dp)
                .weight(0.35f)
                .fillMaxHeight(),
            contentPadding = PaddingValues(AiSpacing.sm),
        ) {
            LazyColumn {
                items(files) { file ->
                    FileRow(
                        file = file,
                        selected = file === selectedFile,
                        onClick = { onFileSelect(file) },
                    )
                }
            }
        }
        Column(
            modifier = Modifier
                .weight(0.65f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            // With nothing selected, the prompt replaces both lists, even if the dependency lists
            // passed in are non-empty.
            if (selectedFile == null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "Select a file to view its dependencies",
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.body,
                    )
                }
            } else {
                Text(
                    text = selectedFile.relativePath,
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.code,
                )
                PanelCard(
                    title = "Depends on (${dependencies.size})",
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    // An empty list is read as a stale or missing graph, so the message points to
                    // re-indexing.
                    if (dependencies.isEmpty()) {
                        Text(
                            text = "No dependencies found — re-index this project to (re)compute the dependency graph.",
                            color = AiTheme.colors.textSecondary,
                            style = AiTheme.type.body,
                        )
                    } else {
                        LazyColumn {
                            items(dependencies) { dependency ->
                                DependencyRow(dependency)
                            }
                        }
                    }
                }
                PanelCard(
                    title = "Depended on by (${dependents.size})",
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    if (dependents.isEmpty()) {
                        Text(
                            text = "No dependents found",
                            color = AiTheme.colors.textSecondary,
                            style = AiTheme.type.body,
                        )
                    } else {
                        LazyColumn {
                            items(dependents) { dependent ->
                                DependencyRow(dependent)
                            }
                        }
                    }
                }
            }
        }
    }
}
