/*
 * Declares the closed set of serializable Navigation 3 keys for the pilot's home, detail and
 * settings screens.
 */
package com.seldaro.ui.navigation.nav3

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Pilot screens for the Navigation 3 wiring.
 */
@Serializable
sealed interface Nav3PilotRoute : NavKey {
  @Serializable data object Home : Nav3PilotRoute

  /**
   * As a data class, two Detail keys with the same id compare equal.
   */
  @Serializable data class Detail(val id: String) : Nav3PilotRoute

  @Serializable data object Settings : Nav3PilotRoute
}
