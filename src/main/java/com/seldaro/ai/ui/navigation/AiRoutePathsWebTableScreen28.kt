/*
 * Reports whether a back stack entry's destination matches the AiRoute.Metrics route class, using
 * the Navigation library's hasRoute check on that destination.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

private object AiRoutePathsWebTableScreen28 : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.Metrics::class)
}
