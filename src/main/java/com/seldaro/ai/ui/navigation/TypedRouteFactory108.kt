/*
 * Wraps the route given at construction in WebNavTarget.TypedRoute on each call; the params map is
 * ignored.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

class TypedRouteFactory108(private val route: Any) : (Map<String, String>) -> WebNavTarget {
    override fun invoke(params: Map<String, String>): WebNavTarget = WebNavTarget.TypedRoute(route)
}
