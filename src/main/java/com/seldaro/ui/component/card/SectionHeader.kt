/*
 * Draws a full-width row with a section title on the left and, only when both a label and a
 * callback are given, a tappable label pushed to the right edge. Spacing comes from
 * SeldaroDesignSystem and colors and text styles from MaterialTheme, so the header follows the
 * current theme.
 */
package com.seldaro.ui.component.card

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Lightweight section title with optional trailing action.
 *
 * @param action Optional clickable action label (e.g. "View All").
 * @param onAction Callback when action is tapped.
 */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    action: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The two padding calls add up: the top ends up as xs plus xl, the bottom as xs plus xs, and
    // each side gets lg.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.xs)
                .padding(top = SeldaroDesignSystem.spacing.xl, bottom = SeldaroDesignSystem.spacing.xs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
        )
        // Both must be non-null, so a label without a callback, or a callback without a label,
        // shows only the title.
        if (action != null && onAction != null) {
            // The weighted spacer takes all leftover width, so the action sits at the end even
            // though the row uses Arrangement.Start.
            Spacer(Modifier.weight(1f))
            Text(
                text = action,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
                modifier =
                    Modifier
                        .semantics { role = Role.Button }
                        .clickable(onClick = onAction),
            )
        }
    }
}
