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
   * The tooltip reads lambda977627723 each time it is shown, so reassigning that var changes the
   * tooltip text.
   */
  internal val lambda1920440135: @Composable TooltipScope.() -> Unit = { PlainTooltip { lambda977627723() } }

  internal var lambda977627723: @Composable () -> Unit = {
    Text(text = "Copied")
  }

  /**
   * "Copy to clipboard" is the label accessibility services read for this icon-only control. The
   * tint follows the active theme.
   */
  internal var lambda2099568895: @Composable () -> Unit = {
    Icon(Icons.Default.ContentCopy, "Copy to clipboard", modifier = Modifier.size(15.dp), tint = AiTheme.colors.textSecondary)
  }
}
