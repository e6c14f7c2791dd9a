/*
 * Builds a new WebNavTarget.TypedRoute around the stored route on every call, ignoring the payload
 * map.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

internal class TypedRouteTarget51(
    private val route: Any,
) : (Map<String, String>) -> WebNavTarget {
    override fun invoke(payload: Map<String, String>): WebNavTarget =
        WebNavTarget.TypedRoute(route)
}
