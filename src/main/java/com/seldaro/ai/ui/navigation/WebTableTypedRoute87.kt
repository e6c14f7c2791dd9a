/*
 * Wraps the stored route object in WebNavTarget.TypedRoute, whatever argument map is passed in.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

internal class WebTableTypedRoute87(
  private val route: Any,
) : (Map<String, String>) -> WebNavTarget {
  override fun invoke(args: Map<String, String>): WebNavTarget = WebNavTarget.TypedRoute(route)
}
