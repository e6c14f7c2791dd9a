/*
 * Turns the current window width into one of three size classes and derives horizontal padding and
 * a grid column count from it. currentWindowSizeClass reads the adaptive window info on each call,
 * and both helper functions call it, so their results follow window-size changes on recomposition.
 */
package com.seldaro.ui.layout

import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Adaptive layout system.
 * Uses the Material3 Adaptive library.
 * Supports COMPACT (phone), MEDIUM (foldable/small tablet), EXPANDED (large tablet/desktop).
 */

@Composable
fun currentWindowSizeClass(): SeldaroWindowSizeClass {
    val windowInfo = currentWindowAdaptiveInfo()
    val sizeClass = windowInfo.windowSizeClass

    // Checks the widest breakpoint first, so a width that passes both checks is EXPANDED. For
    // example, 700 dp fails 840, passes 600 and gives MEDIUM, while 500 dp fails both and gives
    // COMPACT.
    return when {
        sizeClass.isWidthAtLeastBreakpoint(840) -> SeldaroWindowSizeClass.EXPANDED
        sizeClass.isWidthAtLeastBreakpoint(600) -> SeldaroWindowSizeClass.MEDIUM
        else -> SeldaroWindowSizeClass.COMPACT
    }
}

@Composable
fun adaptiveHorizontalPadding(): Dp {
    // Padding grows with the size class, from spacing.lg up to spacing.xxxl, taken from the design
    // system's spacing scale.
    return when (currentWindowSizeClass()) {
        SeldaroWindowSizeClass.COMPACT -> SeldaroDesignSystem.spacing.lg
        SeldaroWindowSizeClass.MEDIUM -> SeldaroDesignSystem.spacing.xxl
        SeldaroWindowSizeClass.EXPANDED -> SeldaroDesignSystem.spacing.xxxl
    }
}

@Composable
fun adaptiveColumns(): Int {
    // Gives 2, 3 or 4 columns. The mapping is exhaustive over the enum, so adding a size class
    // forces this when to be updated.
    return when (currentWindowSizeClass()) {
        SeldaroWindowSizeClass.COMPACT -> 2
        SeldaroWindowSizeClass.MEDIUM -> 3
        SeldaroWindowSizeClass.EXPANDED -> 4
    }
}
