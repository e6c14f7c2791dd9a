/*
 * Returns the fixed template string given at construction for every back-stack entry.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

internal class WebTableTemplate77(
  private val template: String,
) : (NavBackStackEntry) -> String {
  override fun invoke(entry: NavBackStackEntry): String = template
}
