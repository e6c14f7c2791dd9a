/*
 * True when a back-stack entry's destination is registered under the AiRoute.Architecture route
 * class; nothing else about the entry is read.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

object ArchitectureRouteMatcher : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.Architecture::class)
}
