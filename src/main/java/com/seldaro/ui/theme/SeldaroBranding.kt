package com.seldaro.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.seldaro.core.network.rest.SeldaroClientConfig

/**
 * Runtime branding: splash logo and the brand seed color stored in [SeldaroClientConfig].
 */
object SeldaroBranding {

    /** Current splash/login logo */
    var splashLogo: ImageVector? = null

    /** Apply brand color from client config at runtime */
    fun applyFromConfig() {
        val clientColor = SeldaroClientConfig.brandSeedColor
        // 0 means no brand color is stored, and the current seed stays. Only bits 0–31 are read,
        // e.g. 0xFF6750A4 gives alpha 1 and red 0x67/255 ≈ 0.40.
        if (clientColor != 0UL) {
            SeldaroTheme.setSeedColor(clientColor.toArgbColor())
        }
    }

    /** Stores [seedColor] in client config and applies it to [SeldaroTheme]; returns false for 0. */
    fun applyBrandColor(seedColor: ULong): Boolean {
        // 0 is reserved for "unset", so fully transparent black can never be applied.
        if (seedColor == 0UL) return false
        // The color is stored before it is applied, so a later applyFromConfig restores the same
        // color.
        SeldaroClientConfig.brandSeedColor = seedColor
        SeldaroTheme.setSeedColor(seedColor.toArgbColor())
        return true
    }

    /** Unpacks a 0xAARRGGBB value into a [Color]. */
    private fun ULong.toArgbColor() = Color(
        red = ((this shr 16) and 0xFFUL).toLong() / 255f,
        green = ((this shr 8) and 0xFFUL).toLong() / 255f,
        blue = (this and 0xFFUL).toLong() / 255f,
        alpha = ((this shr 24) and 0xFFUL).toLong() / 255f,
    )
}
