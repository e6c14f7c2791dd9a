/*
 * Tells whether a back-stack entry's destination was registered for the AiRoute.Marketplace route
 * type, checked through the destination's hasRoute.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

internal object MarketplaceRouteMatcher : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.Marketplace::class)
}
