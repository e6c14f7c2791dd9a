/*
 * Bundles a display title, a vector icon and an untyped route object for one navigation item.
 */
package com.seldaro.ui.navigation.base.tab

import androidx.compose.ui.graphics.vector.ImageVector

data class NavigationItem(
    val title: String,
    val icon: ImageVector,
    val route: Any
)
