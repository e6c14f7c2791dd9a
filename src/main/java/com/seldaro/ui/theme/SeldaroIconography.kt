/*
 * Defines icon sizes and stroke widths, and shares one set of them down the composition through a
 * static CompositionLocal.
 */
package com.seldaro.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sizes step from 12 to 64 dp, and copy() can override single values for a theme.
 */
data class SeldaroIconography(
    val xxs: Dp = 12.dp,
    val xs: Dp = 16.dp,
    val sm: Dp = 20.dp,
    val md: Dp = 24.dp,
    val lg: Dp = 28.dp,
    val xl: Dp = 32.dp,
    val xxl: Dp = 40.dp,
    val xxxl: Dp = 48.dp,
    val hero: Dp = 64.dp,
    val strokeWeight: Dp = 1.75.dp,
    val strokeWeightBold: Dp = 2.25.dp,
)

/** Unprovided reads get the default icon sizes. */
val LocalSeldaroIconography = staticCompositionLocalOf { SeldaroIconography() }
