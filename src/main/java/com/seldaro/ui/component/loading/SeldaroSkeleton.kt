/*
 * Draws animated loading placeholders for Compose screens. shimmerBrush turns the theme's shimmer
 * colours into a gradient band that sweeps horizontally. The line, circle and card placeholders
 * each call it during their own composition, so each runs its own infinite transition. The list
 * item lays out one circle beside two stacked lines. Each placeholder attaches a content
 * description for accessibility.
 */
package com.seldaro.ui.component.loading

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Animated horizontal shimmer gradient used by the skeleton placeholders.
 */
@Composable
fun shimmerBrush(): Brush {
    val colors = SeldaroDesignSystem.colors
    // Base, highlight, base makes a bright band that fades back into the base colour on both
    // sides.
    val shimmerColors = listOf(
        colors.shimmerBase,
        colors.shimmerHighlight,
        colors.shimmerBase
    )
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Rises linearly from 0 to 1000 over 1200 ms. RepeatMode.Restart then jumps it back to 0, so
    // the band always sweeps left to right.
    val translateAnim by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer_translate"
    )
    // The gradient is 400 px wide and centred on translateAnim. At 500 it runs from x=300 to
    // x=700. With the default clamp tiling, pixels outside that span take the base colour.
    return Brush.linearGradient(
        colors = shimmerColors,
        start = Offset(translateAnim - 200f, 0f),
        end = Offset(translateAnim + 200f, 0f)
    )
}

@Composable
fun SeldaroSkeletonLine(
    modifier: Modifier = Modifier,
    width: Dp = SeldaroDesignSystem.spacing.logoLarge,
    height: Dp = SeldaroDesignSystem.spacing.md
) {
    // Clipping comes before background, so the shimmer is painted only inside the rounded
    // extraSmall shape.
    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .clip(SeldaroDesignSystem.shapes.extraSmall)
            .background(shimmerBrush())
            .semantics { contentDescription = "Loading content" }
    )
}

@Composable
fun SeldaroSkeletonCircle(
    modifier: Modifier = Modifier,
    size: Dp = SeldaroDesignSystem.spacing.minTouch
) {
    // Size sets both width and height, so CircleShape yields a true circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(shimmerBrush())
            .semantics { contentDescription = "Loading avatar" }
    )
}

@Composable
fun SeldaroSkeletonCard(
    modifier: Modifier = Modifier,
    height: Dp = SeldaroDesignSystem.spacing.logoLarge
) {
    // Width always fills the parent, so only the height can be changed.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(SeldaroDesignSystem.shapes.large)
            .background(shimmerBrush())
            .semantics { contentDescription = "Loading card" }
    )
}

@Composable
fun SeldaroSkeletonListItem(
    modifier: Modifier = Modifier
) {
    val spacing = SeldaroDesignSystem.spacing

    // Top alignment keeps the avatar level with the first text line.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Overrides the circle's default minTouch size with spacing.huge.
        SeldaroSkeletonCircle(size = SeldaroDesignSystem.spacing.huge)
        Spacer(Modifier.width(spacing.md))
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The two lines have different widths, skeletonLine and then logoMedium, separated by
            // an sm gap.
            SeldaroSkeletonLine(width = SeldaroDesignSystem.spacing.skeletonLine, height = SeldaroDesignSystem.spacing.md)
            Spacer(Modifier.height(spacing.sm))
            SeldaroSkeletonLine(width = SeldaroDesignSystem.spacing.logoMedium, height = SeldaroDesignSystem.spacing.md)
        }
    }
}
