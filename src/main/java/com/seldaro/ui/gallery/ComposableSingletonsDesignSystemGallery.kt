/*
 * Holds each gallery section and slot body as a composable lambda created once in a singleton
 * object, so callers can pass the same function instance on every recomposition instead of
 * allocating a new lambda. Most fields are parameterless wrappers around a single section
 * composable. Three carry fixed preview content, and two of those are receiver lambdas meant for a
 * BoxScope or RowScope slot.
 */
package com.seldaro.ui.gallery

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.ui.component.premium.PremiumCTA

/**
 * Lambda memoization class for DesignSystemGallery.kt
 */
object ComposableSingletonsDesignSystemGallery {

    internal val identityPreview: @Composable () -> Unit = { IdentityPreview() }
    internal val colorTokens: @Composable () -> Unit = { ColorTokens() }
    internal val spacingTokens: @Composable () -> Unit = { SpacingTokens() }
    internal val shapeTokens: @Composable () -> Unit = { ShapeTokens() }
    internal val elevationTokens: @Composable () -> Unit = { ElevationTokens() }
    internal val typographyTokens: @Composable () -> Unit = { TypographyTokens() }
    internal val cardArchetypes: @Composable () -> Unit = { CardArchetypes() }
    internal val premiumComponents: @Composable () -> Unit = { PremiumComponents() }
    internal val hapticSection: @Composable () -> Unit = { HapticSection() }
    internal val chartPalette: @Composable () -> Unit = { ChartPalette() }
    internal val platformRegistryDemo: @Composable () -> Unit = { PlatformRegistryDemo() }
    /**
     * Typed with a BoxScope receiver because Modifier.align(Alignment.Center) is only reachable
     * inside a Box scope, which is what centres the title in the hero area.
     */
    internal val gradientHero: @Composable BoxScope.() -> Unit = {
        Text(
            "Orbitel design 2.0",
            Modifier.align(Alignment.Center),
            style = MaterialTheme.typography.displaySmall.copy(
                fontWeight = FontWeight.Bold,
            ),
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
    internal val startSellingCta: @Composable () -> Unit = { PremiumCTA("Start selling", {}) }
    /**
     * The RowScope receiver lets this text be supplied as row content of the frosted bar slot.
     */
    internal val glassBar: @Composable RowScope.() -> Unit = {
        Text("GlassBar — frosted", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
    }
}
