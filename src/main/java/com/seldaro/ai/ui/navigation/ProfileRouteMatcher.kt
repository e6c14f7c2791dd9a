/*
 * Yields true only when the entry's destination carries the AiRoute.Profile route class; the
 * entry's arguments play no part in the match.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

/* Matchers over NavBackStackEntry, each checked via NavDestination.hasRoute. */
object ProfileRouteMatcher : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.Profile::class)
}
