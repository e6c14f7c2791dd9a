package com.seldaro.ai.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

import com.seldaro.ui.theme.SeldaroTheme

// ── Derive Material ColorScheme from resolved colours ────────────────────────

/** Material 3 dark scheme derived from [AiColors]. */
private fun aiDarkColorScheme(c: AiColors = AiColors.dark) = darkColorScheme(
    primary              = Color(0xFF818CF8),
    onPrimary            = Color(0xFF14161B),
    primaryContainer     = Color(0xFF2A2D5C),
    onPrimaryContainer   = Color(0xFFC7CBFF),
    secondary            = c.info.fg,
    onSecondary          = Color(0xFF14161B),
    tertiary             = c.warning.fg,
    onTertiary           = Color(0xFF14161B),
    background           = c.canvas,
    onBackground         = c.textPrimary,
    surface              = c.canvas,
    onSurface            = c.textPrimary,
    surfaceVariant       = c.panelAlt,
    onSurfaceVariant     = c.textSecondary,
    error                = c.danger.fg,
    onError              = Color(0xFF14161B),
    errorContainer       = c.danger.bg,
    onErrorContainer     = c.danger.fg,
    outline              = c.border,
    outlineVariant       = c.borderSubtle,
    surfaceContainerLowest = Color(0xFF0B0C0F),
    surfaceContainerLow    = c.panelAlt,
    surfaceContainer       = c.panel,
    surfaceContainerHigh   = c.raised,
    surfaceContainerHighest= Color(0xFF232630),
)

/** Material 3 light scheme derived from [AiColors]. */
private fun aiLightColorScheme(c: AiColors = AiColors.light) = lightColorScheme(
    primary              = c.accent,
    onPrimary            = Color.White,
    primaryContainer     = Color(0xFFE4E2FD),
    onPrimaryContainer   = Color(0xFF1E1B5E),
    secondary            = c.info.fg,
    onSecondary          = Color.White,
    tertiary             = c.warning.fg,
    onTertiary           = Color.White,
    background           = c.canvas,
    onBackground         = c.textPrimary,
    surface              = c.canvas,
    onSurface            = c.textPrimary,
    surfaceVariant       = c.panelAlt,
    onSurfaceVariant     = c.textSecondary,
    error                = c.danger.fg,
    onError              = Color.White,
    errorContainer       = c.danger.bg,
    onErrorContainer     = c.danger.fg,
    outline              = c.border,
    outlineVariant       = c.borderSubtle,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow    = c.panelAlt,
    surfaceContainer       = c.panel,
    surfaceContainerHigh   = c.raised,
    surfaceContainerHighest= Color(0xFFECEDF0),
)

// ── SeldaroAITheme composable ────────────────────────────────────────────────

/**
 * The SeldaroAI theme root composable.
 *
 * Wraps the content in [SeldaroTheme] and a [MaterialTheme] built from the
 * [AiColors] set, and provides the [AiColors], the [AiTypeScale] and the
 * platform minimum interactive size to the content.
 *
 * @param darkTheme    Selects the dark or light token + Material colour sets; defaults to the system setting.
 * @param content      Screen content rendered with the active theme.
 */
@Composable
fun SeldaroAITheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // One flag picks both the token set and the Material scheme, so Material components and
    // AiColors-based UI never disagree on dark versus light.
    val colors     = if (darkTheme) AiColors.dark else AiColors.light

    // The derived scheme takes this same colors object, so editing a token in AiColors also
    // changes every Material role mapped from it.
    val materialScheme = if (darkTheme) aiDarkColorScheme(colors) else aiLightColorScheme(colors)

    // SeldaroTheme is outermost, so the MaterialTheme and providers nested inside it take
    // precedence for anything both set.
    SeldaroTheme(darkTheme = darkTheme) {
        // Material3 theme with the derived colour scheme, shapes and typography.
        MaterialTheme(
            colorScheme       = materialScheme,
            shapes            = aiMaterialShapes,
            typography        = aiMaterialTypography,
        ) {
            // Placed inside MaterialTheme so these values reach content; the platform size
            // replaces the Material 3 default minimum touch target. AiTypeScale is built with its
            // defaults on each recomposition.
            CompositionLocalProvider(
                LocalAiColors               provides colors,
                LocalAiType                 provides AiTypeScale(),
                LocalMinimumInteractiveComponentSize provides platformMinInteractiveSize(),
            ) {
                // Only content inside this block sees these colors, type scale and minimum
                // interactive size.
                content()
            }
        }
    }
}

// ── Convenience composable accessor for syntax colors ────────────────────────

/**
 * Convenience composable accessor for the active syntax palette.
 *
 * Usage: `val syn = currentSyntaxColors()` then `syn.keyword` etc.
 */
@Composable
fun currentSyntaxColors(): SyntaxColorScheme = SyntaxColors.current()
