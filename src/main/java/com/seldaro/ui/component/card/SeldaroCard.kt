/*
 * Renders a card in one of four variants, chosen by a when over SeldaroCardVariant. Each variant
 * wraps the caller's content in a full-width Column with the design system's large spacing as
 * padding and top-start alignment. The caller's modifier first gains an optional content
 * description, then an optional click handler. That combined modifier goes to whichever card or
 * glass surface the variant picks.
 */
package com.seldaro.ui.component.card

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.seldaro.ui.liquid.GlassSurface
import com.seldaro.ui.liquid.LiquidGlassDefaults
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
public fun SeldaroCard(
    modifier: Modifier = Modifier,
    variant: SeldaroCardVariant = SeldaroCardVariant.Elevated,
    onClick: (() -> Unit)? = null,
    accessibilityLabel: String = "",
    content: @Composable ColumnScope.() -> Unit,
) {
    val spacing = SeldaroDesignSystem.spacing
    val shapes = SeldaroDesignSystem.shapes
    // Only a non-empty label adds a content description; otherwise the caller's modifier passes
    // through unchanged.
    val withSemantics = if (accessibilityLabel.isNotEmpty()) {
        modifier.semantics { contentDescription = accessibilityLabel }
    } else {
        modifier
    }
    // Clickable is chained after the semantics step, so the description and the click handling sit
    // on the same modifier. A null onClick leaves the card with no click handling at all.
    val finalModifier = if (onClick != null) {
        withSemantics.clickable(onClick = onClick)
    } else {
        withSemantics
    }

    when (variant) {
        // Elevated and Filled both go through SeldaroFilledCard and differ only in container
        // color: surfaceContainerLowest here, surfaceContainerLow for Filled.
        SeldaroCardVariant.Elevated -> SeldaroFilledCard(
            modifier = finalModifier,
            shape = shapes.large,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
            ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(spacing.lg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }

        SeldaroCardVariant.Filled -> SeldaroFilledCard(
            modifier = finalModifier,
            shape = shapes.large,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(spacing.lg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }

        // Outlined uses Material's OutlinedCard with outlinedCardColors on the lowest surface
        // container, the same container color as Elevated.
        SeldaroCardVariant.Outlined -> OutlinedCard(
            modifier = finalModifier,
            shape = shapes.large,
            colors = CardDefaults.outlinedCardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
            ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(spacing.lg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }

        // Glass skips Material card colors and shape and hands the finished modifier to the
        // private GlassCard.
        SeldaroCardVariant.Glass -> GlassCard(modifier = finalModifier, content = content)
    }
}

/**
 * Wraps content in a GlassSurface styled by LiquidGlassDefaults.regularStyle(). It reuses the same
 * padded full-width Column as the other variants, so content keeps the same inset and alignment
 * when the variant changes.
 */
@Composable
private fun GlassCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val spacing = SeldaroDesignSystem.spacing
    val style = LiquidGlassDefaults.regularStyle()
    GlassSurface(modifier = modifier, style = style) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(spacing.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
