/*
 * Singleton predicate reporting whether the given back stack entry's destination matches the
 * AiRoute.Dashboard route class via the hasRoute extension.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

private object AiRoutePathsWebTableScreen4 : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.Dashboard::class)
}
