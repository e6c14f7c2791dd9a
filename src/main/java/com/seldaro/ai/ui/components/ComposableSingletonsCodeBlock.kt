/*
 * Holds shared composable lambdas for a code block's copy control: a 15 dp copy icon and a plain
 * tooltip whose text comes from a separate, reassignable lambda.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.theme.AiTheme

object ComposableSingletonsCodeBlock {
  /**
   * The tooltip reads copiedTooltipText each time it is shown, so reassigning that var changes the
   * tooltip text.
   */
  internal val copiedTooltip: @Composable TooltipScope.() -> Unit = { PlainTooltip { copiedTooltipText() } }

  /**
   * The default shows the fixed word Copied. It is only drawn through copiedTooltip, never on its
   * own.
   */
  internal var copiedTooltipText: @Composable () -> Unit = {
    Text(text = "Copied")
  }

  /**
   * The content description lets screen readers announce the copy action. The tint follows the
   * theme's secondary text color.
   */
  internal var copyIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ContentCopy, "Copy to clipboard", modifier = Modifier.size(15.dp), tint = AiTheme.colors.textSecondary)
  }
}
