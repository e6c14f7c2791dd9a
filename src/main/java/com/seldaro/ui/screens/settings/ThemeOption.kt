package com.seldaro.ui.screens.settings

import androidx.compose.ui.graphics.vector.ImageVector

/** Data class for the theme options list. */
internal data class ThemeOption(val id: String, val name: String, val description: String, val icon: ImageVector)
