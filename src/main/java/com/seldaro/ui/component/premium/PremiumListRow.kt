/*
 * Draws a full-width list row on a Surface: an optional leading slot, a title and subtitle column,
 * an optional supporting label and an optional trailing slot, laid out left to right and centered
 * vertically. The icon overload wraps its ImageVector in a tinted Icon and passes it to the
 * general version as the leading slot, forwarding every other argument unchanged. isStandalone
 * picks between a medium-shaped row raised to e1 and a flat, unshaped row at e0.
 */
package com.seldaro.ui.component.premium

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun PremiumListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    supporting: String? = null,
    onClick: (() -> Unit)? = null,
    isStandalone: Boolean = true,
) {
    val spacing = SeldaroDesignSystem.spacing
    val shapes = SeldaroDesignSystem.shapes
    val colors = SeldaroDesignSystem.colors
    val typography = SeldaroDesignSystem.typography
    val elevations = SeldaroDesignSystem.elevation

    // With no onClick, the bare Modifier adds nothing, so the row gets no press handling.
    val clickModifier = if (onClick != null) {
        Modifier.seldaroPress(onClick = onClick)
    } else {
        Modifier
    }
    val shape = if (isStandalone) shapes.medium else shapes.none
    // The same elevation value feeds both tonal and shadow elevation below.
    val elevation = if (isStandalone) elevations.e1 else elevations.e0
    
    // The caller's modifier is applied first, then full width and a rowHeight minimum so short
    // content still reaches row height. The click modifier is chained last.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = SeldaroDesignSystem.spacing.rowHeight)
            .then(clickModifier),
        shape = shape,
        color = SeldaroDesignSystem.colorScheme.surfaceContainerLowest,
        tonalElevation = elevation,
        shadowElevation = elevation,
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = spacing.lg,
                vertical = spacing.md,
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The md spacer is added only together with a leading slot, so a row without one
            // starts at the lg padding.
            if (leading != null) {
                Box(contentAlignment = Alignment.TopStart) {
                    leading()
                }
                Spacer(modifier = Modifier.width(spacing.md))
            }
            // weight(1f) gives the text column all the width left after the other items are
            // measured, which pushes the supporting label and trailing slot to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = typography.bodyLarge,
                    color = colors.textPrimary,
                )
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = typography.bodySmall,
                        color = colors.textSecondary,
                    )
                }
            }
            // The supporting label sits between the text column and the trailing slot, with sm
            // padding on both sides.
            if (supporting != null) {
                Text(
                    text = supporting,
                    style = typography.labelSmall,
                    color = colors.textTertiary,
                    modifier = Modifier.padding(horizontal = spacing.sm),
                )
            }
            if (trailing != null) {
                Box(contentAlignment = Alignment.TopStart) {
                    trailing()
                }
            }
        }
    }
}

@Composable
fun PremiumListRow(
    title: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    supporting: String? = null,
    onClick: (() -> Unit)? = null,
    isStandalone: Boolean = true,
) {
    // The null contentDescription keeps the icon out of accessibility announcements, so only the
    // row's text describes it.
    val icons = SeldaroDesignSystem.icons
    PremiumListRow(
        title = title,
        modifier = modifier,
        subtitle = subtitle,
        leading = {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.width(icons.md),
                tint = SeldaroDesignSystem.colorScheme.primary,
            )
        },
        trailing = trailing,
        supporting = supporting,
        onClick = onClick,
        isStandalone = isStandalone,
    )
}
