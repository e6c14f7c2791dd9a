/*
 * Returns its constructor template unchanged for any back stack entry; no argument from the entry
 * is substituted.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

private class AiRoutePathsWebTableScreen35(
    private val template: String,
) : (NavBackStackEntry) -> String {
    override fun invoke(entry: NavBackStackEntry): String = template
}
