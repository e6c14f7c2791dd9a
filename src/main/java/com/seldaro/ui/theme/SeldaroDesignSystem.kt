/*
 * Collects the design tokens behind one object whose getters each read a CompositionLocal or
 * MaterialTheme at the call site. Every getter is @Composable, so it can only be called inside
 * composition. Each read returns the value from the nearest provider above the caller and
 * subscribes the caller to changes in that value.
 */
package com.seldaro.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import com.seldaro.ui.liquid.GlassTheme
import com.seldaro.ui.liquid.LocalGlassTheme

object SeldaroDesignSystem {
    val colors: SeldaroColors
        @Composable get() = LocalSeldaroColors.current

    val spacing: SeldaroSpacing
        @Composable get() = LocalSeldaroSpacing.current

    val motion: SeldaroMotion
        @Composable get() = LocalSeldaroMotion.current

    val shapes: SeldaroShapes
        @Composable get() = LocalSeldaroShapes.current

    /**
     * glass comes from a local in another package, so providing Seldaro colors alone does not
     * change it.
     */
    val glass: GlassTheme
        @Composable get() = LocalGlassTheme.current

    val elevation: SeldaroElevation
        @Composable get() = LocalSeldaroElevation.current

    val blur: SeldaroBlur
        @Composable get() = LocalSeldaroBlur.current

    val icons: SeldaroIconography
        @Composable get() = LocalSeldaroIconography.current

    val haptics: SeldaroHaptics
        @Composable get() = LocalSeldaroHaptics.current

    /**
     * typography and colorScheme come from MaterialTheme, not the Seldaro locals. They follow
     * whatever MaterialTheme encloses the caller, independent of colors.
     */
    val typography: Typography
        @Composable get() = MaterialTheme.typography

    val colorScheme: ColorScheme
        @Composable get() = MaterialTheme.colorScheme
}
