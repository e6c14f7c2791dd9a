/*
 * Lays out a label and a value side by side on one full-width strip of fixed height, with a
 * rounded lowest-surface background, and reuses TextTitle for the label.
 */
package com.seldaro.ui.component.text

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun TextRow(title: String = "", message: String = "") {
  // The height is fixed at spacing.xxxl whatever the text. The background comes after the height,
  // so the tinted shape fills the whole strip even when both strings are empty.
  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
    modifier =
        Modifier.fillMaxWidth()
            .height(SeldaroDesignSystem.spacing.xxxl)
            .background(
                color = MaterialTheme.colorScheme.surfaceContainerLowest,
                shape = SeldaroDesignSystem.shapes.small,
            ),
  ) {
    TextTitle(title)
    // The message keeps to one line and ends in an ellipsis when it is too long. Its sm start
    // padding, plus TextTitle's own sm start padding, sets the gap after the title.
    Text(
      text = message,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontStyle = FontStyle.Normal,
      fontWeight = FontWeight.Medium,
      textAlign = TextAlign.Center,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      style = MaterialTheme.typography.bodyLarge,
      modifier = Modifier.padding(start = SeldaroDesignSystem.spacing.sm),
    )
  }
}
