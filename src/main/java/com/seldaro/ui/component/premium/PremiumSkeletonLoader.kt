/*
 * Draws placeholder blocks filled with a shimmer brush that is driven by an endlessly repeating
 * float animation. PremiumSkeletonLoader owns the animation and the rounded clip. The stat, row
 * and avatar variants only fix a size and corner radius and then delegate to it, so each skeleton
 * runs its own 1500 ms sweep.
 */
package com.seldaro.ui.component.premium

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroGradients

@Composable
fun PremiumSkeletonLoader(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = SeldaroDesignSystem.spacing.md
) {
    val transition = rememberInfiniteTransition(label = "skeletonShimmer")
    // Progress moves linearly from -0.6 to 1.4, a span of 2.0, so it advances about 0.13 every 100
    // ms. RepeatMode.Restart makes it jump straight back to -0.6 after each cycle.
    val shimmerProgress by transition.animateFloat(
        initialValue = -0.6f,
        targetValue = 1.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmerProgress"
    )
    val colors = SeldaroDesignSystem.colors
    val shimmerBrush = SeldaroGradients.surfaceShimmer(
        base = colors.shimmerBase,
        highlight = colors.shimmerHighlight,
        progress = shimmerProgress
    )
    // Clip comes before background so the brush is painted only inside the rounded shape. The
    // caller's modifier is applied first, so its size constraints settle the box.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(shimmerBrush)
    )
}

@Composable
fun PremiumSkeletonStat(modifier: Modifier = Modifier) {
    PremiumSkeletonLoader(
        modifier = modifier
            .fillMaxWidth()
            .height(SeldaroDesignSystem.spacing.logoLarge),
        cornerRadius = SeldaroDesignSystem.spacing.lg
    )
}

@Composable
fun PremiumSkeletonRow(modifier: Modifier = Modifier) {
    PremiumSkeletonLoader(
        modifier = modifier
            .fillMaxWidth()
            .height(SeldaroDesignSystem.spacing.rowHeight),
        cornerRadius = SeldaroDesignSystem.spacing.md
    )
}

@Composable
fun PremiumSkeletonAvatar(
    modifier: Modifier = Modifier,
    diameter: Dp = SeldaroDesignSystem.spacing.minTouch
) {
    // The square size plus a radius of half the diameter gives a circle, e.g. 40.dp yields 20.dp
    // corners.
    PremiumSkeletonLoader(
        modifier = modifier.size(diameter),
        cornerRadius = diameter / 2f
    )
}
