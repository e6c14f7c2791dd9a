/*
 * Always returns the template string given at construction, whatever back stack entry is passed
 * in.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

private class AiRoutePathsWebTableScreen26(
    private val template: String,
) : (NavBackStackEntry) -> String {
    override fun invoke(entry: NavBackStackEntry): String = template
}
