/*
 * Chooses bottom bar, rail or drawer navigation from currentWindowSizeClass, so the navigation
 * style switches as the window width crosses 600 and 840 dp.
 */
package com.seldaro.ui.layout

import androidx.compose.runtime.Composable

@Composable
fun adaptiveNavigationStyle(): NavigationStyle {
    return when (currentWindowSizeClass()) {
        SeldaroWindowSizeClass.COMPACT -> NavigationStyle.BOTTOM_BAR
        SeldaroWindowSizeClass.MEDIUM -> NavigationStyle.RAIL
        SeldaroWindowSizeClass.EXPANDED -> NavigationStyle.DRAWER
    }
}
