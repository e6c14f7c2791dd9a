/*
 * Reports true exactly when the back stack entry's destination matches the
 * AiRoute.ContextInspector route class, checked through the hasRoute extension.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

private object AiRoutePathsWebTableScreen49 : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute(AiRoute.ContextInspector::class)
}
