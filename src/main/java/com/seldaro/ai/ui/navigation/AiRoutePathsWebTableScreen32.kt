/*
 * Yields the fixed template string passed in at construction for every back stack entry, never
 * inspecting the entry.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

private class AiRoutePathsWebTableScreen32(
    private val template: String,
) : (NavBackStackEntry) -> String {
    override fun invoke(entry: NavBackStackEntry): String = template
}
