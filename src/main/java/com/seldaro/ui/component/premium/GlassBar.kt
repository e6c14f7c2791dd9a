/*
 * Draws a horizontal bar of caller content on a GlassSurface whose look depends on the chosen
 * GlassBarPosition. The position picks a base style from LiquidGlassDefaults and then replaces
 * only its shape: shapes.none for Top, shapes.glassBar for Bottom and shapes.pill for Floating.
 * The content runs in a Row that fills the surface, with horizontal padding and vertical
 * centering.
 */
package com.seldaro.ui.component.premium

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.seldaro.ui.liquid.GlassSurface
import com.seldaro.ui.liquid.LiquidGlassDefaults
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Frosted bar, either docked to an edge or floating as a pill.
 * [position] controls edge-to-edge dock shape vs floating pill shape.
 */
@Composable
fun GlassBar(
    modifier: Modifier = Modifier,
    position: GlassBarPosition = GlassBarPosition.Top,
    barHeight: Dp = SeldaroDesignSystem.spacing.massive,
    content: @Composable RowScope.() -> Unit,
) {
    val spacing = SeldaroDesignSystem.spacing
    val shapes = SeldaroDesignSystem.shapes

    // Each branch of this when picks a base style and the copy below swaps in a shape, so Floating
    // keeps the regular style but gets a pill shape.
    val style = when (position) {
        GlassBarPosition.Top -> LiquidGlassDefaults.topBarStyle()
        GlassBarPosition.Bottom -> LiquidGlassDefaults.bottomBarStyle()
        GlassBarPosition.Floating -> LiquidGlassDefaults.regularStyle()
    }.copy(
        shape = when (position) {
            GlassBarPosition.Top -> shapes.none
            GlassBarPosition.Bottom -> shapes.glassBar
            GlassBarPosition.Floating -> shapes.pill
        },
    )

    // Every position fills the available width and uses the fixed barHeight.
    GlassSurface(
        modifier = modifier
            .fillMaxWidth()
            .height(barHeight),
        style = style,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = spacing.lg),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) { content() }
    }
}
