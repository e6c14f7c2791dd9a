/*
 * Tells whether a back-stack entry's destination carries the typed route AiRoute.Training, as
 * checked by hasRoute.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

internal object WebTableTrainingMatch76 : (NavBackStackEntry) -> Boolean {
  override fun invoke(entry: NavBackStackEntry): Boolean = entry.destination.hasRoute<AiRoute.Training>()
}
