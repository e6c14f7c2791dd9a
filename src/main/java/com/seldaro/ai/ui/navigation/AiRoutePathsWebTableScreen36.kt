/*
 * The params argument is unused; the result is always a TypedRoute built from the route supplied
 * at construction time.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

private class AiRoutePathsWebTableScreen36(
    private val route: Any,
) : (Map<String, String>) -> WebNavTarget {
    override fun invoke(params: Map<String, String>): WebNavTarget =
        WebNavTarget.TypedRoute(route)
}
