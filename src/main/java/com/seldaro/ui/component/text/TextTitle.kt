/*
 * Renders a short heading in titleSmall style and onSurface color at medium weight, which TextRow
 * uses as its label.
 */
package com.seldaro.ui.component.text

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun TextTitle(title: String = "Title") {
  // The sm start padding and xs bottom padding are built in, so callers get the indent without
  // adding their own.
  Text(
    text = title,
    color = MaterialTheme.colorScheme.onSurface,
    fontWeight = FontWeight.Medium,
    style = MaterialTheme.typography.titleSmall,
    modifier =
        Modifier.padding(
            start = SeldaroDesignSystem.spacing.sm,
            bottom = SeldaroDesignSystem.spacing.xs,
        ),
  )
}
