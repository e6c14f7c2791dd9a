/*
 * Tells whether a back-stack entry's destination carries the typed route AiRoute.Onboarding, as
 * checked by hasRoute.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

internal object WebTableOnboardingMatch94 : (NavBackStackEntry) -> Boolean {
  override fun invoke(entry: NavBackStackEntry): Boolean = entry.destination.hasRoute<AiRoute.Onboarding>()
}
