/*
 * Builds the glass styles used by the Liquid Glass components, one composable function per
 * variant. Each function reads the current theme's isDark flag from SeldaroDesignSystem.colors to
 * choose its tint, and it takes blur and corner radius from PrimitiveTokens. Because they read
 * theme state, these functions must be called during composition. Any GlassStyle field a variant
 * does not pass, such as outlineWidth or reflectionAlpha, keeps GlassStyle's own default.
 */
package com.seldaro.ui.liquid

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.tokens.PrimitiveTokens

/**
 * Default glass styles for Liquid Glass components.
 */
object LiquidGlassDefaults {

    @Composable
    fun ultraThinStyle(): GlassStyle {
        // The tint is white in both themes, and only its alpha changes: 0.04 in dark mode and 0.4
        // in light. This is the lowest tint, outline and highlight alpha of the four graded
        // styles.
        return GlassStyle(
            tint = if (SeldaroDesignSystem.colors.isDark) Color.White.copy(alpha = 0.04f) else Color.White.copy(alpha = 0.4f),
            blurRadius = PrimitiveTokens.blurSubtle,
            outlineColor = Color.White.copy(alpha = 0.15f),
            highlightColor = Color.White.copy(alpha = 0.06f),
            cornerRadius = PrimitiveTokens.radius24,
        )
    }

    @Composable
    fun thinStyle(): GlassStyle {
        // This sits one step above ultraThinStyle: the tint is 0.08 or 0.5, the outline 0.20 and
        // the highlight 0.08.
        return GlassStyle(
            tint = if (SeldaroDesignSystem.colors.isDark) Color.White.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.5f),
            blurRadius = PrimitiveTokens.blurLight,
            outlineColor = Color.White.copy(alpha = 0.20f),
            highlightColor = Color.White.copy(alpha = 0.08f),
            cornerRadius = PrimitiveTokens.radius24,
        )
    }

    @Composable
    fun regularStyle(): GlassStyle {
        // Regular raises the tint to 0.12 in dark mode or 0.6 in light, with a 0.30 outline and a
        // 0.12 highlight.
        return GlassStyle(
            tint = if (SeldaroDesignSystem.colors.isDark) Color.White.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.6f),
            blurRadius = PrimitiveTokens.blurMedium,
            outlineColor = Color.White.copy(alpha = 0.30f),
            highlightColor = Color.White.copy(alpha = 0.12f),
            cornerRadius = PrimitiveTokens.radius24,
        )
    }

    @Composable
    fun thickStyle(): GlassStyle {
        // Thick has the highest alphas of the four graded styles: tint 0.20 or 0.7, outline 0.40
        // and highlight 0.15.
        return GlassStyle(
            tint = if (SeldaroDesignSystem.colors.isDark) Color.White.copy(alpha = 0.20f) else Color.White.copy(alpha = 0.7f),
            blurRadius = PrimitiveTokens.blurHeavy,
            outlineColor = Color.White.copy(alpha = 0.40f),
            highlightColor = Color.White.copy(alpha = 0.15f),
            cornerRadius = PrimitiveTokens.radius24,
        )
    }

    /**
     * Chrome style - heavy blur with a visible border.
     */
    @Composable
    fun chromeStyle(): GlassStyle {
        // This is the only style here that sets outlineWidth, at 1.5 dp, and one of two that set
        // reflectionAlpha. It uses radius28 instead of radius24.
        return GlassStyle(
            tint = if (SeldaroDesignSystem.colors.isDark) Color.White.copy(alpha = 0.15f) else Color.White.copy(alpha = 0.8f),
            blurRadius = PrimitiveTokens.blurHeavy,
            outlineColor = Color.White.copy(alpha = 0.5f),
            outlineWidth = 1.5.dp,
            highlightColor = Color.White.copy(alpha = 0.2f),
            reflectionAlpha = 0.1f,
            cornerRadius = PrimitiveTokens.radius28,
        )
    }

    /**
     * Bottom bar style.
     */
    @Composable
    fun bottomBarStyle(): GlassStyle {
        // The dark tint matches thinStyle at 0.08, while the light tint matches regularStyle at
        // 0.6. The 0.35 outline is stronger than either of those.
        return GlassStyle(
            tint = if (SeldaroDesignSystem.colors.isDark) Color.White.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.6f),
            blurRadius = PrimitiveTokens.blurLight,
            outlineColor = Color.White.copy(alpha = 0.35f),
            highlightColor = Color.White.copy(alpha = 0.12f),
            cornerRadius = PrimitiveTokens.radius28,
        )
    }

    /**
     * Top bar style - for navigation headers.
     */
    @Composable
    fun topBarStyle(): GlassStyle {
        // The flag is read once because both tint and outline depend on it.
        val isDark = SeldaroDesignSystem.colors.isDark
        // In dark mode the tint switches from white to a fixed dark color, and in light mode the
        // outline turns black. A transparent highlight, zero reflection and radius0 give square
        // corners.
        return GlassStyle(
            tint = if (isDark) Color(0xFF1C1C1E).copy(alpha = 0.8f) else Color.White.copy(alpha = 0.8f),
            blurRadius = PrimitiveTokens.blurMedium,
            outlineColor = if (isDark) Color.White.copy(alpha = 0.10f) else Color.Black.copy(alpha = 0.06f),
            highlightColor = Color.Transparent,
            reflectionAlpha = 0f,
            cornerRadius = PrimitiveTokens.radius0,
        )
    }

    @Composable
    fun sheetStyle(): GlassStyle {
        val isDark = SeldaroDesignSystem.colors.isDark
        // Sheets use the most opaque tints of all the styles, at 0.9 alpha. Unlike the top bar,
        // they keep a 0.08 white highlight and rounded radius24 corners.
        return GlassStyle(
            tint = if (isDark) Color(0xFF2C2C2E).copy(alpha = 0.9f) else Color.White.copy(alpha = 0.9f),
            blurRadius = PrimitiveTokens.blurHeavy,
            outlineColor = if (isDark) Color.White.copy(alpha = 0.10f) else Color.Black.copy(alpha = 0.04f),
            highlightColor = Color.White.copy(alpha = 0.08f),
            cornerRadius = PrimitiveTokens.radius24,
        )
    }
}
