/*
 * True when a back-stack entry's destination is registered under the AiRoute.CodeBrowser route
 * class; nothing else about the entry is read.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

object CodeBrowserRouteMatcher : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.CodeBrowser::class)
}
