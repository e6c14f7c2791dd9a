/*
 * Turns any parameter map into a TypedRoute that wraps the stored route; the map's contents are
 * never read.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

private class AiRoutePathsWebTableScreen27(
    private val route: Any,
) : (Map<String, String>) -> WebNavTarget {
    override fun invoke(params: Map<String, String>): WebNavTarget =
        WebNavTarget.TypedRoute(route)
}
