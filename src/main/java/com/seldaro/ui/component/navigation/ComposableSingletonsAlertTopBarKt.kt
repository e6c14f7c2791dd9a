/*
 * Holds one shared composable lambda that draws a rounded close icon for use as slot content.
 */
package com.seldaro.ui.component.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAlertTopBarKt {
  /**
   * The tint is read from MaterialTheme when composed, so the icon follows the surrounding theme.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = "Close",
      tint = MaterialTheme.colorScheme.onPrimary,
    )
  }
}
