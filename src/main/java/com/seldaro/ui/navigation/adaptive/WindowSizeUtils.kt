package com.seldaro.ui.navigation.adaptive

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.window.core.layout.WindowSizeClass
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Returns true when the current window width is at least medium size (600dp+).
 */
@Composable
fun isAtLeastMediumWidth(): Boolean =
    currentWindowAdaptiveInfo()
        .windowSizeClass
        .isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND)

/**
 * Returns true when the current window width is at least expanded size (840dp+).
 */
@Composable
fun isExpandedWidth(): Boolean =
    currentWindowAdaptiveInfo()
        .windowSizeClass
        .isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_EXPANDED_LOWER_BOUND)

/**
 * Produces a horizontal padding that scales with screen width.
 * - Compact: `spacing.lg`
 * - Medium:  `spacing.xxl`
 * - Expanded: `spacing.xxxl`
 */
@Composable
fun adaptiveHorizontalPadding(): Dp {
    val wsc = currentWindowAdaptiveInfo().windowSizeClass
    // Widest breakpoint first: a width that passes the expanded test also passes the medium test,
    // so swapping these branches would leave the expanded case unreachable.
    return when {
        wsc.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_EXPANDED_LOWER_BOUND) ->
            SeldaroDesignSystem.spacing.xxxl

        wsc.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND) -> SeldaroDesignSystem.spacing.xxl

        else -> SeldaroDesignSystem.spacing.lg
    }
}

/**
 * Convenience helper that returns a [PaddingValues] tailored for screen content.
 */
@Composable
fun adaptiveContentPadding(): PaddingValues = PaddingValues(
    horizontal = adaptiveHorizontalPadding(),
    vertical = SeldaroDesignSystem.spacing.sm
)

/**
 * Constrains the *maximum* content width on expanded screens. Falls back to a full
 * width modifier on smaller screens.
 */
@Composable
fun Modifier.adaptiveContentWidth(maxWidth: Dp = 840.dp): Modifier =
    if (isExpandedWidth()) this.widthIn(max = maxWidth) else this.fillMaxWidth()

/**
 * True when the current window width is extra expanded (1200dp+).
 */
@Composable
fun isExtraExpandedWidth(): Boolean =
    currentWindowAdaptiveInfo()
        .windowSizeClass
        .isWidthAtLeastBreakpoint(1200)

/**
 * Returns a column/row count that scales with window width.
 * @param compact Number of items when width < 600dp
 * @param medium  Number when 600dp ≤ width < 840dp
 * @param expanded Number when 840dp ≤ width < 1200dp
 * @param extraExpanded Number when width ≥ 1200dp
 */
@Composable
fun adaptiveColumns(compact: Int = 2, medium: Int = 3, expanded: Int = 4, extraExpanded: Int = 5): Int {
    // Read once, so every branch below tests the same size class.
    val wsc = currentWindowAdaptiveInfo().windowSizeClass
    return when {
        // Each check is also true for every narrower breakpoint, so they run widest first and the
        // first match wins; e.g. at 1000dp the 1200 test fails, the 840 test passes and the result
        // is `expanded` (4 by default).
        wsc.isWidthAtLeastBreakpoint(1200) -> extraExpanded
        wsc.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_EXPANDED_LOWER_BOUND) -> expanded
        // Any width below 600dp, zero included, falls through to `compact`.
        wsc.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND) -> medium
        else -> compact
    }
}

/**
 * Chooses a vertical spacing (gap between items) that grows on larger displays.
 * Compact → lg : Medium → xl : Expanded → xxl
 */
@Composable
fun adaptiveVerticalSpacing(): Dp {
    val wsc = currentWindowAdaptiveInfo().windowSizeClass
    // Same widest-first order as the horizontal padding; e.g. 700dp fails the 840 test and gets
    // `xl`.
    return when {
        wsc.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_EXPANDED_LOWER_BOUND) ->
            SeldaroDesignSystem.spacing.xxl

        wsc.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND) -> SeldaroDesignSystem.spacing.xl

        else -> SeldaroDesignSystem.spacing.lg
    }
}
