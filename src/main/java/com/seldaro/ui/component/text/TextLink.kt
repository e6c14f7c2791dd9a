/*
 * Draws one line of underlined, primary-colored text that works as a tappable link: it calls the
 * supplied callback on tap and reports itself to accessibility services as a button.
 */
package com.seldaro.ui.component.text

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration

import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun TextLink(title: String = "Title", onClick: () -> Unit = {}) {
  // Padding comes before clickable in the modifier chain, so the sm start gap stays outside the
  // tap target. With the defaults, the link reads Title and a tap does nothing.
  Text(
    text = title,
    color = MaterialTheme.colorScheme.primary,
    fontStyle = FontStyle.Normal,
    fontWeight = FontWeight.Medium,
    textDecoration = TextDecoration.Underline,
    textAlign = TextAlign.Center,
    style = MaterialTheme.typography.bodyLarge,
    modifier =
        Modifier.padding(start = SeldaroDesignSystem.spacing.sm)
            .semantics { role = Role.Button }
            .clickable { onClick() },
  )
}
