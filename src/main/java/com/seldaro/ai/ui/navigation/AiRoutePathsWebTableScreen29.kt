/*
 * The back stack entry is ignored; every call yields the same template string supplied to the
 * constructor.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

private class AiRoutePathsWebTableScreen29(
    private val template: String,
) : (NavBackStackEntry) -> String {
    override fun invoke(entry: NavBackStackEntry): String = template
}
