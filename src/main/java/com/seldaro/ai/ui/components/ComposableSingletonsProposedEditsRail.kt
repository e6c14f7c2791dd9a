/*
 * Provides the contents for the proposed-edits rail's buttons: small View diff, Reject and Apply
 * labels, plus a Reject all icon-and-text row. The RowScope receivers mean they fill Row-based
 * slots such as button content.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsProposedEditsRail {
  internal val viewDiffLabel: @Composable RowScope.() -> Unit = {
    Text(text = "View diff", fontSize = 11.sp)
  }

  internal val rejectLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Reject", fontSize = 11.sp)
  }

  internal val applyLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Apply", fontSize = 11.sp)
  }

  /**
   * The icon has no content description because the Reject all text beside it already labels the
   * button. The 4 dp spacer keeps the two apart.
   */
  internal var rejectAllButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Close, null, modifier = Modifier.size(13.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Reject all", fontSize = 11.sp)
  }

  /**
   * Draws nothing, for slots that must be filled but should stay blank.
   */
  internal var emptyContent: @Composable () -> Unit = {}
}
