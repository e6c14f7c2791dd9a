/*
 * Holds the display data for one dashboard path entry: its text, icon, two colors, ordered step
 * labels and sidebar destination.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.seldaro.ai.ui.navigation.SidebarItem

data class DevPath(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val colorA: Color,
    val colorB: Color,
    val steps: List<String>,
    val destination: SidebarItem
)
