/*
 * Tells whether a back-stack entry's destination carries the typed route AiRoute.Logs, checked
 * through hasRoute.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

internal object WebTableLogsMatch88 : (NavBackStackEntry) -> Boolean {
  override fun invoke(entry: NavBackStackEntry): Boolean = entry.destination.hasRoute<AiRoute.Logs>()
}
