/*
 * True only when the entry's destination has the AiRoute.GitHistory route class, as decided by the
 * Navigation library's hasRoute check.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

private object AiRoutePathsWebTableScreen31 : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.GitHistory::class)
}
