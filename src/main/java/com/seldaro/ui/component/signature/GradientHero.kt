/*
 * Draws a full-width hero box at a fixed height and lays the caller's content out inside it. Its
 * background is a brand gradient built from the theme's current seed color and surface color.
 */
package com.seldaro.ui.component.signature

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroGradients
import com.seldaro.ui.theme.SeldaroIdentity
import com.seldaro.ui.theme.SeldaroTheme

import androidx.compose.runtime.collectAsState

/**
 * Hero section that paints the [SeldaroGradients.heroBrandWash] behind its
 * content, filling the available width at the given height.
 *
 * The height defaults to [SeldaroIdentity.heroGradientHeight].
 */
@Composable
public fun GradientHero(
    modifier: Modifier = Modifier,
    height: Dp = SeldaroIdentity.heroGradientHeight,
    content: @Composable BoxScope.() -> Unit,
) {
    // Collecting the seed color as state makes the hero recompose and repaint the gradient
    // whenever a new seed color is emitted.
    val seed = SeldaroTheme.seedColor.collectAsState().value
    val surface = SeldaroDesignSystem.colorScheme.surface
    // The caller's modifier comes before the width, height and background, so any padding it adds
    // sits outside the painted gradient.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(SeldaroGradients.heroBrandWash(seedColor = seed, surface = surface)),
        content = content,
    )
}
