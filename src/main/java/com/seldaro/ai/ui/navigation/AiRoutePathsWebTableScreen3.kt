/*
 * Builds a WebNavTarget.TypedRoute around the stored route for any parameter map, so an empty or
 * full map gives the same target.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

private class AiRoutePathsWebTableScreen3(
    private val route: Any,
) : (Map<String, String>) -> WebNavTarget {
    override fun invoke(params: Map<String, String>): WebNavTarget =
        WebNavTarget.TypedRoute(route)
}
