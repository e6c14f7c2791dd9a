/*
 * Holds the 14 dp close icon for a status element's dismiss control, tinted with the theme's
 * secondary text color.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.theme.AiTheme

object ComposableSingletonsStatus {
  /**
   * As a var, reassigning it changes what later reads draw.
   */
  internal var dismissIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Dismiss", modifier = Modifier.size(14.dp), tint = AiTheme.colors.textSecondary)
  }
}
