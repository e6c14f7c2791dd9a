/*
 * Shows a file's relative path as one line of primary-colored body text, ending overlong paths
 * with an ellipsis instead of wrapping.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun DependencyFileLabel(file: FileListResult) {
    Text(
        text = file.relativePath,
        style = AiTheme.type.body,
        color = AiTheme.colors.textPrimary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
