/*
 * Draws a small pill-shaped badge as an empty dot, a count or a text label. When no variant is
 * passed, an empty text gives Dot and any other text gives Count. The variant picks a spoken
 * description and a minimum size. A centered Box is then clipped, filled and sized, and the
 * description is attached as semantics.
 */
package com.seldaro.ui.component.badge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.tokens.PrimitiveTokens

/**
 * Seldaro badge — small atomic labels for status, counts and metadata.
 * Dot only for presence; count/label must carry [text] for accessibility.
 */
@Composable
fun SeldaroBadge(
    modifier: Modifier = Modifier,
    text: String = "",
    variant: SeldaroBadgeVariant = if (text.isEmpty()) SeldaroBadgeVariant.Dot else SeldaroBadgeVariant.Count,
    containerColor: Color = MaterialTheme.colorScheme.error,
    contentColor: Color = MaterialTheme.colorScheme.onError,
) {
    val spacing = SeldaroDesignSystem.spacing
    val shapes = SeldaroDesignSystem.shapes

    // Count adds a suffix to the text, so "3" is read as "3 notifications". Label reads the text
    // unchanged, so an empty Label text gives an empty description.
    val contentDescription = when (variant) {
        SeldaroBadgeVariant.Dot -> "New notification"
        SeldaroBadgeVariant.Count -> "$text notifications"
        SeldaroBadgeVariant.Label -> text
    }

    // Dot keeps an 8-token minimum with no padding. The other variants get a 20-token minimum plus
    // padding, so longer text widens the pill.
    val sizeModifier = when (variant) {
        SeldaroBadgeVariant.Dot -> Modifier.sizeIn(minWidth = PrimitiveTokens.space8, minHeight = PrimitiveTokens.space8)
        else -> Modifier
            .sizeIn(minWidth = PrimitiveTokens.space20, minHeight = PrimitiveTokens.space20)
            .padding(horizontal = spacing.xs, vertical = spacing.xxs)
    }

    // Clipping before background makes the fill take the pill shape. Because sizeModifier comes
    // after both, its padding sits inside the colored area.
    Box(
        modifier = modifier
            .clip(shapes.pill)
            .background(containerColor)
            .then(sizeModifier)
            .semantics {
                this.contentDescription = contentDescription
            },
        contentAlignment = Alignment.Center,
    ) {
        when (variant) {
            // Dot draws nothing inside, so only its size and color mark presence.
            SeldaroBadgeVariant.Dot -> Unit
            else -> Text(
                text = text,
                color = contentColor,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}
