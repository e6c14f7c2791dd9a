/*
 * Checks a back stack entry's destination against the AiRoute.McpResources route class with
 * hasRoute and returns that boolean result directly.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

private object AiRoutePathsWebTableScreen37 : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.McpResources::class)
}
