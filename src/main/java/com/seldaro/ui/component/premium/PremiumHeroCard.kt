/*
 * Draws a rounded, elevated card whose caller content sits in a padded, full-width column, with an
 * optional click handler and an optional gradient derived from the theme's seed color. The Surface
 * supplies shape and tonal and shadow elevation, an inner clipped Box paints the gradient, and the
 * Column hosts the content. When the wash is on, the Surface colour is transparent so only the
 * gradient shows.
 */
package com.seldaro.ui.component.premium

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroGradients
import com.seldaro.ui.theme.SeldaroTheme
import com.seldaro.ui.theme.tokens.PrimitiveTokens

// ─────────────────────────────────────────────────────────────────────────────
// PremiumHeroCard
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Scaffold for hero content. High rounding, hero shadow elevation, optional
 * gradient wash.
 *
 * @param useGradientWash when true, paints a brand-tinted wash behind the content
 * @param onClick when non-null, the card is wrapped in `seldaroPress`
 */
@Composable
fun PremiumHeroCard(
    modifier: Modifier = Modifier,
    useGradientWash: Boolean = true,
    onClick: (() -> Unit)? = null,
    contentPadding: Dp = SeldaroDesignSystem.spacing.xxl,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(PrimitiveTokens.radius32)
    val elevation = SeldaroDesignSystem.elevation
    // Collected as state so a change to the theme's seed colour recomposes the card and rebuilds
    // the gradient.
    val seed by SeldaroTheme.seedColor.collectAsState()
    val cs = SeldaroDesignSystem.colorScheme

    // Without onClick the bare Modifier keeps the chain unchanged, so the card gets no press
    // handling.
    val pressModifier = if (onClick != null) {
        Modifier.seldaroPress(onClick = onClick)
    } else {
        Modifier
    }

    // The press modifier is appended after the caller's modifier, so the caller's modifiers come
    // first in the chain.
    Surface(
        modifier = modifier.then(pressModifier),
        shape = shape,
        color = if (useGradientWash) Color.Transparent else cs.surfaceContainerLowest,
        tonalElevation = elevation.e3,
        shadowElevation = elevation.hero,
    ) {
        // Clipping to the same shape keeps the gradient inside the rounded corners.
        Box(
            modifier = Modifier
                .clip(shape)
                .then(
                    if (useGradientWash) {
                        // The gradient mixes the seed with surfaceContainerLowest, the same colour
                        // used as the solid fill when the wash is off.
                        Modifier.background(
                            brush = SeldaroGradients.heroBrandWash(seed, cs.surfaceContainerLowest),
                        )
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Padding is applied inside the Box, so the gradient reaches the card edges while the
            // content stays inset.
            Column(
                modifier = Modifier.fillMaxWidth().padding(contentPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}
