/*
 * Supplies the icons for the inline diff overlay's controls: a close icon for rejecting an edit
 * and a check icon for applying a hunk.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsInlineDiffOverlay {
  /**
   * Tinted with DeleteGutter, which pairs it with the apply icon's InsertGutter tint.
   */
  internal var rejectEditIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Reject this edit", modifier = Modifier.size(14.dp), tint = DeleteGutter)
  }

  /**
   * Drawn one dp smaller than the reject icon.
   */
  internal var applyHunkIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Check, "Apply this hunk", modifier = Modifier.size(13.dp), tint = InsertGutter)
  }
}
