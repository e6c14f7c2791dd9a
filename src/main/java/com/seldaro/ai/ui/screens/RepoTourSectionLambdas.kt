package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.seldaro.ai.ui.theme.AiTheme

/**
 * Ready-made empty-state content used by [RepoTourSection].
 */
internal val repoTourEmptyContent: @Composable ColumnScope.() -> Unit = {
    Text(
        "No projects are indexed yet. Add a project first — until then a tour would have nothing to be about.",
        style = AiTheme.type.body,
        color = AiTheme.colors.textSecondary,
    )
}
