/*
 * A stateless predicate over back stack entries that holds exactly when the destination matches
 * the AiRoute.TeamKnowledge route class via hasRoute.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

private object AiRoutePathsWebTableScreen34 : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.TeamKnowledge::class)
}
