/*
 * Holds six token-category colours for code highlighting, with one fixed palette each for dark and
 * light backgrounds.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Syntax highlighting colours for code, with dark and light palettes.
 */
@Immutable
data class SyntaxColorScheme(
    val comment: Color,
    val string: Color,
    val keyword: Color,
    val number: Color,
    val type: Color,
    val function: Color,
) {
    /**
     * Both palettes are built once with the class and shared by every caller, so a variant should
     * come from copy() rather than a new constant.
     */
    companion object {
        /**
         * Each value is an ARGB long whose leading FF gives full opacity.
         */
        val dark = SyntaxColorScheme(
            comment = Color(0xFF6A9955),
            string = Color(0xFFCE8761),
            keyword = Color(0xFF569CD6),
            number = Color(0xFFB5CEA8),
            type = Color(0xFF4EC9C1),
            function = Color(0xFFDCDCAA),
        )

        /**
         * Independent of dark, so editing one palette leaves the other unchanged.
         */
        val light = SyntaxColorScheme(
            comment = Color(0xFF008000),
            string = Color(0xFFA31414),
            keyword = Color(0xFF0000CC),
            number = Color(0xFF009999),
            type = Color(0xFF297878),
            function = Color(0xFF795E26),
        )
    }
}
