package com.seldaro.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Per-module branding. [apply] pushes [seedColor] into [SeldaroTheme].
 */
class BrandingConfig {

    /** Brand primary color */
    var primaryColor: Color? = null

    /** Dark theme logo */
    var logoDark: String? = null

    /** Light theme logo */
    var logoLight: String? = null

    /** Corner radius for rounded elements */
    var cornerRadius: Dp = 12.dp

    /** Custom font family */
    var fontFamily: FontFamily? = null

    /** App name for branding text */
    var appName: String = "Seldaro"

    /** Seed color applied to [SeldaroTheme] */
    var seedColor: Color = Color(0xFF6750A4)

    /**
     * Only seedColor reaches the theme here. The other fields are not applied by this method.
     */
    internal fun apply() {
        SeldaroTheme.setSeedColor(seedColor)
    }

    companion object {
        /**
         * Default is one shared mutable instance, so changing its vars affects every user of
         * Default.
         */
        val Default = BrandingConfig()
    }
}
