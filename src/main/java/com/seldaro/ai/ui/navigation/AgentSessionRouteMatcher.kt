/*
 * Tells whether a back-stack entry's destination was registered for the AiRoute.AgentSession route
 * type, checked through the destination's hasRoute.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

internal object AgentSessionRouteMatcher : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.AgentSession::class)
}
