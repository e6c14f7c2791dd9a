/*
 * Any parameter map, empty or not, produces a TypedRoute navigation target that wraps the route
 * this instance was built with.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

private class AiRoutePathsWebTableScreen33(
    private val route: Any,
) : (Map<String, String>) -> WebNavTarget {
    override fun invoke(params: Map<String, String>): WebNavTarget =
        WebNavTarget.TypedRoute(route)
}
