/*
 * Builds a full-width elevated card that calls onClick when tapped. It shows an icon-and-title
 * header above content supplied by the caller. The outer padding spaces the card from its
 * neighbours, and the inner padding sets the gap between the card's edge and what it holds.
 */
package com.seldaro.ui.component.card

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Tappable card with a header row ([icon] and [title]) above the caller's [content].
 */
@Composable
fun InfoCard(
    title: String,
    icon: ImageVector,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The padding sits outside the card, so two stacked InfoCards end up 2 × xs apart vertically
    // and lg in from each side.
    SeldaroElevatedCard(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.xs),
    ) {
        Column(modifier = Modifier.padding(SeldaroDesignSystem.spacing.lg)) {
            // The icon and title share a row that centres them vertically, so a tall icon and a
            // one-line title line up on their middles.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title already names the card, so the icon is decorative.
                Icon(imageVector = icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                // A fixed sm gap between icon and title.
                Spacer(Modifier.width(SeldaroDesignSystem.spacing.sm))
                Text(text = title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            }
            Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
            // content runs inside this Column, so its children stack under the header and can use
            // ColumnScope modifiers.
            content()
        }
    }
}
