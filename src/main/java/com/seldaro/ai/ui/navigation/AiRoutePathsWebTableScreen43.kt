/*
 * Matches back stack entries whose destination is the AiRoute.McpPrompts route class, delegating
 * the comparison entirely to the hasRoute extension function.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

private object AiRoutePathsWebTableScreen43 : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.McpPrompts::class)
}
