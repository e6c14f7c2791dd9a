/*
 * Holds the display text, icon and navigation route for one policy entry.
 */
package com.seldaro.ui.screens.policy

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Policy(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val route: String,
)
