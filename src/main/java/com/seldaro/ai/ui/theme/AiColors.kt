/*
 * Defines two fixed palettes of semantic colour tokens, one dark and one light, so UI code picks
 * colours by role (surface, border, text, accent, status) rather than by raw value. Each of the
 * five status tokens comes from the tone helper at the bottom of the file, which builds it from a
 * single hue, so a status fill and border are alpha tints of its foreground. The class is a data
 * class marked immutable, which lets Compose treat instances as stable. Both palettes are shared
 * companion values.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Semantic, mode-aware colour tokens. */
@Immutable
data class AiColors(
    val isDark: Boolean,
    val canvas: Color,
    val panel: Color,
    val panelAlt: Color,
    val raised: Color,
    val hover: Color,
    val border: Color,
    val borderSubtle: Color,
    val borderStrong: Color,
    val borderFocus: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textDisabled: Color,
    val accent: Color,
    val accentHover: Color,
    val onAccent: Color,
    val success: StatusTone,
    val warning: StatusTone,
    val danger: StatusTone,
    val info: StatusTone,
    val neutral: StatusTone,
) {
    /**
     * Holds the only two palette instances built in this file. Both fill every field, so neither
     * mode leaves a token unset.
     */
    companion object {
        /**
         * Here hover is white at low alpha, so it lightens whatever surface lies beneath rather
         * than replacing it. Accent and borderFocus share one value, so focus rings match the
         * accent.
         */
        val dark =
            AiColors(
                isDark = true,
                canvas = Color(0xFF0E0F13),
                panel = Color(0xFF14161B),
                panelAlt = Color(0xFF181A20),
                raised = Color(0xFF1C1E25),
                hover = Color(0x0AFFFFFF),
                border = Color(0xFF262932),
                borderSubtle = Color(0xFF1C1E25),
                borderStrong = Color(0xFF343845),
                borderFocus = Color(0xFF6366F1),
                textPrimary = Color(0xFFE6E8EE),
                textSecondary = Color(0xFF9BA1AE),
                textTertiary = Color(0xFF7B8290),
                textDisabled = Color(0xFF4B5260),
                accent = Color(0xFF6366F1),
                accentHover = Color(0xFF818CF8),
                onAccent = Color.White,
                success = tone(Color(0xFF34D399)),
                warning = tone(Color(0xFFFBBF24)),
                danger = tone(Color(0xFFF87171)),
                info = tone(Color(0xFF38BDF8)),
                neutral = tone(Color(0xFF9BA1AE)),
            )

        /**
         * This palette mirrors the dark one field by field. Hover flips to black at low alpha.
         * Accent again equals borderFocus, and both equal AiGradients.brandStart.
         */
        val light =
            AiColors(
                isDark = false,
                canvas = Color(0xFFFAFAFB),
                panel = Color(0xFFFFFFFF),
                panelAlt = Color(0xFFF4F5F7),
                raised = Color(0xFFFFFFFF),
                hover = Color(0x0A000000),
                border = Color(0xFFE4E5EA),
                borderSubtle = Color(0xFFEEEFF2),
                borderStrong = Color(0xFFD2D4DC),
                borderFocus = Color(0xFF4F46E5),
                textPrimary = Color(0xFF17181C),
                textSecondary = Color(0xFF5B616E),
                textTertiary = Color(0xFF646B77),
                textDisabled = Color(0xFFB0B4BE),
                accent = Color(0xFF4F46E5),
                accentHover = Color(0xFF4338CA),
                onAccent = Color.White,
                success = tone(Color(0xFF047857)),
                warning = tone(Color(0xFF92400E)),
                danger = tone(Color(0xFFB91C1C)),
                info = tone(Color(0xFF0369A1)),
                neutral = tone(Color(0xFF525866)),
            )
    }
}

/**
 * One hue drives a whole status tone: it is the foreground, and the fill (16% alpha) and
 * border (36% alpha) are tints of it, so a tone stays consistent on any surface.
 */
private fun tone(color: Color) =
    StatusTone(
        fg = color,
        bg = color.copy(alpha = 0.16f),
        border = color.copy(alpha = 0.36f),
    )
