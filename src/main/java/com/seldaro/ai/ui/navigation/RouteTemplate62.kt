/*
 * Returns the constructor's template string for any back-stack entry, never reading the entry.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

internal class RouteTemplate62(private val template: String) : (NavBackStackEntry) -> String {
    override fun invoke(backStackEntry: NavBackStackEntry): String = template
}
