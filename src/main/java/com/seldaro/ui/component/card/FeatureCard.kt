/*
 * Renders a full-width tappable card with a title, a description, optional tag chips and an
 * optional icon badge. The card wraps one Row. A weighted Column on the left holds the texts and
 * chips, and the icon box sits on the right only when an icon is given. Tags wrap across lines
 * through FlowRow. The caller's containerColor goes to the card through CardDefaults.
 */
package com.seldaro.ui.component.card

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The containerColor default is read from MaterialTheme when the function is called. onClick is
 * the last parameter, so callers can pass it as a trailing lambda.
 */
@Composable
fun FeatureCard(
    title: String,
    description: String,
    tags: List<String> = emptyList(),
    icon: ImageVector? = null,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainerLow,
    onClick: () -> Unit,
) {
    // This padding is on the card's own modifier, so it acts as a margin outside the card surface.
    // The padding on the Row gives the inner spacing. No modifier parameter is exposed, so callers
    // cannot change this width or margin.
    SeldaroElevatedCard(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = SeldaroDesignSystem.spacing.lg,
                vertical = SeldaroDesignSystem.spacing.xs,
            ),
        shape = SeldaroDesignSystem.shapes.large,
        colors = CardDefaults.elevatedCardColors(containerColor = containerColor),
    ) {
        Row(
            modifier = Modifier
                .padding(SeldaroDesignSystem.spacing.lg)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the Column only the width left after the icon box is measured, so
            // long text wraps instead of pushing the icon out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // With an empty list both the spacer and the FlowRow are skipped, so no extra gap
                // is left under the description.
                if (tags.isNotEmpty()) {
                    Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                    // Chips that do not fit on one line move to the next. The xs spacing applies
                    // both between chips and between lines.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xs),
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xs),
                    ) {
                        for (tag in tags) {
                            // clip comes before background so the fill takes the rounded shape.
                            // padding comes after background so the fill also covers the padding
                            // around the label.
                            Text(
                                text = tag,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier
                                    .clip(SeldaroDesignSystem.shapes.extraLarge)
                                    .background(MaterialTheme.colorScheme.primaryContainer)
                                    .padding(
                                        horizontal = SeldaroDesignSystem.spacing.sm,
                                        vertical = SeldaroDesignSystem.spacing.xs,
                                    ),
                            )
                        }
                    }
                }
            }
            // With a null icon the Column takes the whole Row width.
            if (icon != null) {
                // The start padding is applied before size, so the gap sits outside the touchPlus
                // square. The clip and background after size cover only that square.
                Box(
                    modifier = Modifier
                        .padding(start = SeldaroDesignSystem.spacing.md)
                        .size(SeldaroDesignSystem.spacing.touchPlus)
                        .clip(SeldaroDesignSystem.shapes.large)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    // The title serves as the content description, so screen readers announce the
                    // icon with the card's title.
                    Icon(
                        imageVector = icon,
                        contentDescription = title,
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.sectionGap),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}
