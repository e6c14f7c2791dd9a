/*
 * True when a back-stack entry's destination is registered under the AiRoute.Dependencies route
 * class; nothing else about the entry is read.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

object DependenciesRouteMatcher : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.Dependencies::class)
}
