package com.seldaro.ai.ui.notices

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun BackIcon() {
    // AutoMirrored arrow flips direction in right-to-left layouts; screen readers announce the
    // description.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = AiTheme.colors.textSecondary,
    )
}
