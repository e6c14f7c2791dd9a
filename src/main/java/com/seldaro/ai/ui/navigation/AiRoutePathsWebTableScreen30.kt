/*
 * Ignores the incoming parameters and returns the constructor's route wrapped as
 * WebNavTarget.TypedRoute, the same target on every call.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

private class AiRoutePathsWebTableScreen30(
    private val route: Any,
) : (Map<String, String>) -> WebNavTarget {
    override fun invoke(params: Map<String, String>): WebNavTarget =
        WebNavTarget.TypedRoute(route)
}
