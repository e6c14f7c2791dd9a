/*
 * Tells whether a back-stack entry's destination carries the typed route AiRoute.GatewayCatalog,
 * as checked by hasRoute extension.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

internal object WebTableGatewayCatalogMatch91 : (NavBackStackEntry) -> Boolean {
  override fun invoke(entry: NavBackStackEntry): Boolean =
      entry.destination.hasRoute<AiRoute.GatewayCatalog>()
}
