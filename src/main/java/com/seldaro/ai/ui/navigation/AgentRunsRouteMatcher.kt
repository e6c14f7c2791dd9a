/*
 * Tells whether a back-stack entry's destination was registered for the AiRoute.AgentRuns route
 * type, checked through hasRoute.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

internal object AgentRunsRouteMatcher : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.AgentRuns::class)
}
