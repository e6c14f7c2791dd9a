/*
 * Hands back the same template string on each call, independent of which back stack entry is
 * given.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

private class AiRoutePathsWebTableScreen38(
    private val template: String,
) : (NavBackStackEntry) -> String {
    override fun invoke(entry: NavBackStackEntry): String = template
}
