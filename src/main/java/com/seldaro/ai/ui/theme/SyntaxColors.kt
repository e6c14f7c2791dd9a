package com.seldaro.ai.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Provides theme-aware syntax colors: the dark scheme when the active [AiColors]
 * are dark, the light scheme otherwise.
 */
object SyntaxColors {

    /**
     * Composable because it reads AiTheme.colors, so it can be called only during composition and
     * picks up a theme switch on recomposition.
     */
    @androidx.compose.runtime.Composable
    fun current(): SyntaxColorScheme {
        return if (AiTheme.colors.isDark) SyntaxColorScheme.dark else SyntaxColorScheme.light
    }

    // Shortcuts to single colors of the current scheme.
    @androidx.compose.runtime.Composable fun comment(): Color = current().comment
    /**
     * Each shortcut resolves the whole scheme again; to read several colors, call current() once.
     */
    @androidx.compose.runtime.Composable fun string(): Color  = current().string
    @androidx.compose.runtime.Composable fun keyword(): Color = current().keyword
    @androidx.compose.runtime.Composable fun number(): Color  = current().number
    @androidx.compose.runtime.Composable fun type(): Color    = current().type
    @androidx.compose.runtime.Composable fun function(): Color = current().function
}
