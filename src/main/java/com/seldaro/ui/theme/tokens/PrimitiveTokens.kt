/*
 * Holds the raw design values of the theme in one Kotlin object: colour ramps, opacity fractions,
 * spacing, corner radii, elevation, blur and touch-target sizes. Every member is a read-only
 * property with a fixed literal, so there is no state to manage and no call order to respect.
 * Colours use the Compose Long constructor in 0xAARRGGBB form. The leading FF makes every palette
 * entry fully opaque, and transparency is added separately with the opacity values.
 */
package com.seldaro.ui.theme.tokens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Primitive Design Tokens
 * Raw foundation values — colors, dimensions, numeric primitives.
 */
object PrimitiveTokens {

    // ── Neutral Palette ────────────────────────────────────────
    val neutral0 = Color(0xFF000000)
    /**
     * Neutral stops are not evenly spaced. Extra stops at 5, 15, 25, 85, 92, 96 and 98 give finer
     * steps near black and near white, running from pure black at 0 to pure white at 100.
     */
    val neutral5 = Color(0xFF0A0A0C)
    val neutral10 = Color(0xFF1C1C1E)
    val neutral15 = Color(0xFF242426)
    val neutral20 = Color(0xFF2C2C2E)
    val neutral25 = Color(0xFF363638)
    val neutral30 = Color(0xFF3A3A3C)
    val neutral40 = Color(0xFF48484A)
    val neutral50 = Color(0xFF636366)
    val neutral60 = Color(0xFF8E8E93)
    val neutral70 = Color(0xFFAEAEB2)
    val neutral80 = Color(0xFFC7C7CC)
    val neutral85 = Color(0xFFD1D1D6)
    val neutral90 = Color(0xFFE5E5EA)
    val neutral92 = Color(0xFFEBEBF0)
    val neutral95 = Color(0xFFF2F2F7)
    val neutral96 = Color(0xFFF5F5FA)
    val neutral98 = Color(0xFFFAFAFF)
    val neutral100 = Color(0xFFFFFFFF)

    // ── Blue Palette ───────────────────────────────────────────
    val blue10 = Color(0xFF001D3A)
    val blue20 = Color(0xFF003060)
    val blue30 = Color(0xFF004493)
    val blue40 = Color(0xFF0055CC)
    val blue50 = Color(0xFF007AFF)
    val blue60 = Color(0xFF409CFF)
    val blue70 = Color(0xFF64B5FF)
    val blue80 = Color(0xFFB3DAFF)
    val blue90 = Color(0xFFD6EDFF)
    val blue95 = Color(0xFFEBF5FF)

    // ── Green Palette ──────────────────────────────────────────
    val green10 = Color(0xFF003314)
    val green20 = Color(0xFF005A20)
    val green30 = Color(0xFF008A2E)
    val green40 = Color(0xFF30D158)
    val green50 = Color(0xFF34C759)
    val green60 = Color(0xFF5AD17A)
    val green70 = Color(0xFF80DB9B)
    val green80 = Color(0xFFB3EDBE)
    val green90 = Color(0xFFDCF8E3)
    val green95 = Color(0xFFEEFCF2)

    // ── Red Palette ────────────────────────────────────────────
    val red10 = Color(0xFF3B0A0A)
    val red20 = Color(0xFF5A0F0F)
    val red30 = Color(0xFF8C1A1A)
    val red40 = Color(0xFFD32F2F)
    val red50 = Color(0xFFFF3B30)
    val red60 = Color(0xFFFF6961)
    val red70 = Color(0xFFFFA09A)
    val red80 = Color(0xFFFFCCCA)
    val red90 = Color(0xFFFFE5E3)
    val red95 = Color(0xFFFFF0EF)

    // ── Orange Palette ─────────────────────────────────────────
    val orange10 = Color(0xFF3B1F00)
    val orange20 = Color(0xFF5A3000)
    val orange30 = Color(0xFF8C4A00)
    val orange40 = Color(0xFFCC6E00)
    val orange50 = Color(0xFFFF9500)
    val orange60 = Color(0xFFFFAA33)
    val orange70 = Color(0xFFFFC266)
    val orange80 = Color(0xFFFFDB99)
    val orange90 = Color(0xFFFFEDCC)
    val orange95 = Color(0xFFFFF5E5)

    // ── Yellow Palette ─────────────────────────────────────────
    val yellow10 = Color(0xFF3B2E00)
    val yellow20 = Color(0xFF5A4500)
    val yellow30 = Color(0xFF8C6C00)
    val yellow40 = Color(0xFFCCA000)
    val yellow50 = Color(0xFFFFCC00)
    val yellow60 = Color(0xFFFFD633)
    val yellow80 = Color(0xFFFFEB99)
    val yellow90 = Color(0xFFFFF5CC)

    // ── Utility Colors ─────────────────────────────────────────
    val white = Color.White
    /**
     * These are aliases of the Compose constants. white and black hold the same values as
     * neutral100 and neutral0, and transparent has zero alpha.
     */
    val black = Color.Black
    val transparent = Color.Transparent

    // ── Opacity Values ─────────────────────────────────────────
    const val opacity4 = 0.04f
    /**
     * These are const val because Float is a primitive, whereas Color and Dp are value classes and
     * cannot be const. As fractions between 0 and 1 they fit Compose alpha parameters. For
     * example, blue50.copy(alpha = opacity12) keeps blue50's RGB and sets its alpha to 0.12.
     */
    const val opacity6 = 0.06f
    const val opacity8 = 0.08f
    const val opacity10 = 0.10f
    const val opacity12 = 0.12f
    const val opacity15 = 0.15f
    const val opacity20 = 0.20f
    const val opacity30 = 0.30f
    const val opacity40 = 0.40f
    const val opacity50 = 0.50f
    const val opacity60 = 0.60f
    const val opacity70 = 0.70f
    const val opacity80 = 0.80f
    const val opacity90 = 0.90f

    // ── Spacing Dimensions ─────────────────────────────────────
    val space0 = 0.dp
    /**
     * The number in each name equals its dp value. Steps are mostly 4dp, with 2, 6, 10 and 14 as
     * half-steps, and they widen beyond 64.
     */
    val space2 = 2.dp
    val space4 = 4.dp
    val space6 = 6.dp
    val space8 = 8.dp
    val space10 = 10.dp
    val space12 = 12.dp
    val space14 = 14.dp
    val space16 = 16.dp
    val space20 = 20.dp
    val space24 = 24.dp
    val space28 = 28.dp
    val space32 = 32.dp
    val space36 = 36.dp
    val space40 = 40.dp
    val space44 = 44.dp
    val space48 = 48.dp
    val space52 = 52.dp
    val space56 = 56.dp
    val space60 = 60.dp
    val space64 = 64.dp
    val space72 = 72.dp
    val space80 = 80.dp
    val space96 = 96.dp
    val space100 = 100.dp
    val space120 = 120.dp
    val space160 = 160.dp

    // ── Corner Radius Dimensions ───────────────────────────────
    val radius0 = 0.dp
    val radius4 = 4.dp
    val radius8 = 8.dp
    val radius12 = 12.dp
    val radius16 = 16.dp
    val radius20 = 20.dp
    val radius24 = 24.dp
    val radius28 = 28.dp
    val radius32 = 32.dp
    /**
     * This is far larger than ordinary component sizes, so a rounded shape using it has corners
     * that span the whole short side.
     */
    val radiusFull = 1000.dp

    // ── Elevation / Shadow ─────────────────────────────────────
    val elevation0 = 0.dp
    /**
     * The suffix is a level, not a dp amount. elevation2 is 3dp and elevation5 is 12dp, so
     * renumbering a level changes its size.
     */
    val elevation1 = 1.dp
    val elevation2 = 3.dp
    val elevation3 = 6.dp
    val elevation4 = 8.dp
    val elevation5 = 12.dp

    // ── Blur ───────────────────────────────────────────────────
    val blurNone = 0.dp
    /**
     * The names are descriptive grades rather than sizes. Values grow from 0dp to 40dp, and each
     * is given in dp.
     */
    val blurSubtle = 4.dp
    val blurLight = 8.dp
    val blurMedium = 16.dp
    val blurHeavy = 24.dp
    val blurUltra = 40.dp

    // ── Touch Targets (Accessibility) ──────────────────────────
    val minTouchTarget = 48.dp
    /**
     * These share values with space48 and space44 but are separate tokens, so changing spacing
     * leaves touch-target sizes unchanged.
     */
    val minTouchTargetSmall = 44.dp
}
