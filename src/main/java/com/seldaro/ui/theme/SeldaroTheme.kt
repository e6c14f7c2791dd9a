/*
 * Keeps the app's theme mode and seed color in the SeldaroTheme object as observable flows, and
 * persists only the mode. SeldaroThemeWithPreferences calls load() once, watches the mode and the
 * system dark setting, and turns them into two flags. The SeldaroTheme composable uses those flags
 * to pick a light, dark or black Material color scheme built around the seed color. It then
 * provides the Seldaro composition locals around MaterialTheme, so content can read both. load()
 * must run before the mode is first read, or the stored mode would replace SYSTEM one frame late.
 */
package com.seldaro.ui.theme

import androidx.compose.ui.graphics.Color
import com.seldaro.storage.store.UserDefaults
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.seldaro.ui.liquid.GlassTheme
import com.seldaro.ui.liquid.LocalGlassTheme
import com.seldaro.ui.locale.UiStrings

/**
 * Live theme host.
 * Observe [mode] / [seedColor] with collectAsState in the app root.
 */
object SeldaroTheme {

    /**
     * Starts as SYSTEM and stays so until load() finds a recognised stored value or setMode is
     * called.
     */
    private val _mode = MutableStateFlow(SeldaroThemeMode.SYSTEM)
    val mode: StateFlow<SeldaroThemeMode> = _mode

    /**
     * The seed color is held only in memory: setSeedColor does not store it, and reset() puts back
     * this same starting value.
     */
    private val _seedColor = MutableStateFlow(Color(0xFF4C6FFF))
    val seedColor: StateFlow<Color> = _seedColor

    /**
     * The flow is updated before the write, and runCatching discards any exception from the store
     * call, so the in-memory mode changes even when storing fails.
     */
    fun setMode(mode: SeldaroThemeMode) {
        _mode.value = mode
        runCatching { UserDefaults.shared().store("theme_mode", mode.toStorageValue()) }
    }

    fun setSeedColor(color: Color) {
        _seedColor.value = color
    }

    fun load() {
        // Because hydrated is set before the read, a failed or empty read still counts as done,
        // and later calls return without touching storage until reset().
        if (hydrated) return // once — never reset _mode on repeated load()
        hydrated = true
        val saved = runCatching { UserDefaults.shared().retrieve("theme_mode") }
            .getOrNull()
        // For example, a stored "dark" sets DARK, while "Dark" maps to null because matching is
        // case-sensitive.
        savedModeOrNull(saved)?.let { _mode.value = it } // null => keep current mode
    }

    /**
     * Only memory is reset; the stored theme_mode stays, so the next load() brings the persisted
     * mode back.
     */
    fun reset() {
        _mode.value = SeldaroThemeMode.SYSTEM
        _seedColor.value = Color(0xFF4C6FFF)
        hydrated = false // allow load() to hydrate again
    }

    private var hydrated = false

    /**
     * These strings must match savedModeOrNull exactly for the round trip to work; with no else
     * branch, a new SeldaroThemeMode value must be added here before this compiles.
     */
    private fun SeldaroThemeMode.toStorageValue(): String = when (this) {
        SeldaroThemeMode.LIGHT -> "light"
        SeldaroThemeMode.DARK -> "dark"
        SeldaroThemeMode.BLACK -> "black"
        SeldaroThemeMode.SYSTEM -> "system"
    }

    /**
     * A null input falls through to else and returns null, the same as any unrecognised string.
     */
    internal fun savedModeOrNull(raw: String?): SeldaroThemeMode? = when (raw) {
        "light" -> SeldaroThemeMode.LIGHT
        "dark" -> SeldaroThemeMode.DARK
        "black" -> SeldaroThemeMode.BLACK
        "system" -> SeldaroThemeMode.SYSTEM
        else -> null // unknown/missing: caller keeps the current mode
    }
}

/**
 * Material3 Shapes takes its arguments in the order extraSmall, small, medium, large, extraLarge,
 * so the radii rise from 8.dp to 28.dp across those slots.
 */
private val SeldaroMaterialShapes = Shapes(
    RoundedCornerShape(8.dp),
    RoundedCornerShape(12.dp),
    RoundedCornerShape(16.dp),
    RoundedCornerShape(20.dp),
    RoundedCornerShape(28.dp),
)

/**
 * In light mode the seed drives primary, secondary and tertiary alike, and each container is the
 * seed at 0.12 alpha, so it shows the surface underneath as a pale tint.
 */
private fun buildLightColorScheme(seedColor: Color): ColorScheme = lightColorScheme(
    primary = seedColor,
    onPrimary = Color.White,
    primaryContainer = seedColor.copy(alpha = 0.12f),
    onPrimaryContainer = seedColor,
    inversePrimary = seedColor.copy(alpha = 0.6f),
    secondary = seedColor,
    onSecondary = Color.White,
    secondaryContainer = seedColor.copy(alpha = 0.12f),
    onSecondaryContainer = seedColor,
    tertiary = seedColor,
    onTertiary = Color.White,
    tertiaryContainer = seedColor.copy(alpha = 0.12f),
    onTertiaryContainer = seedColor,
    background = Color(0xFFFCFCFC),
    onBackground = Color(0xFF1C1B1F),
    surface = Color(0xFFFCFCFC),
    onSurface = Color(0xFF1C1B1F),
    surfaceVariant = Color(0xFFF0F0F0),
    onSurfaceVariant = Color(0xFF49454F),
    surfaceTint = seedColor,
    inverseSurface = Color(0xFF313033),
    inverseOnSurface = Color(0xFFF4EFF4),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFFCAC4D0),
    outlineVariant = Color(0xFFE0E0E0),
    scrim = Color(0xFF000000),
    surfaceContainer = Color(0xFFF1F1F1),
    surfaceContainerHigh = Color(0xFFEBEBEB),
    surfaceContainerHighest = Color(0xFFE5E5E5),
    surfaceContainerLow = Color(0xFFF7F7F7),
    surfaceContainerLowest = Color.White,
)

/**
 * In dark mode the main accent roles are fixed colors, so a new seed color only changes the
 * containers, inversePrimary and nothing else.
 */
private fun buildDarkColorScheme(seedColor: Color): ColorScheme = darkColorScheme(
    primary = Color(0xFFBBC7FF),
    onPrimary = Color(0xFF002687),
    primaryContainer = seedColor,
    onPrimaryContainer = Color.White,
    inversePrimary = seedColor,
    secondary = Color(0xFFBFC6DC),
    onSecondary = Color(0xFF293042),
    secondaryContainer = seedColor.copy(alpha = 0.7f),
    onSecondaryContainer = Color.White,
    tertiary = Color(0xFFDEBCDF),
    onTertiary = Color(0xFF3F2844),
    tertiaryContainer = seedColor.copy(alpha = 0.7f),
    onTertiaryContainer = Color.White,
    background = Color(0xFF1C1B1F),
    onBackground = Color(0xFFE6E1E5),
    surface = Color(0xFF1C1B1F),
    onSurface = Color(0xFFE6E1E5),
    surfaceVariant = Color(0xFF49454F),
    onSurfaceVariant = Color(0xFFCAC4D0),
    surfaceTint = Color(0xFFBBC7FF),
    inverseSurface = Color(0xFFE6E1E5),
    inverseOnSurface = Color(0xFF313033),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF938F99),
    outlineVariant = Color(0xFF49454F),
    scrim = Color(0xFF000000),
    surfaceContainer = Color(0xFF211F26),
    surfaceContainerHigh = Color(0xFF2B2930),
    surfaceContainerHighest = Color(0xFF36343B),
    surfaceContainerLow = Color(0xFF1C1B1F),
    surfaceContainerLowest = Color(0xFF0E0E11),
)

/**
 * The black scheme keeps the dark scheme's accent and error roles but uses black or near-black
 * backgrounds, surfaces and containers; an edit to a shared accent must be copied into both
 * builders.
 */
private fun buildBlackColorScheme(seedColor: Color): ColorScheme = darkColorScheme(
    primary = Color(0xFFBBC7FF),
    onPrimary = Color(0xFF002687),
    primaryContainer = seedColor,
    onPrimaryContainer = Color.White,
    inversePrimary = seedColor,
    secondary = Color(0xFFBFC6DC),
    onSecondary = Color(0xFF293042),
    secondaryContainer = seedColor.copy(alpha = 0.7f),
    onSecondaryContainer = Color.White,
    tertiary = Color(0xFFDEBCDF),
    onTertiary = Color(0xFF3F2844),
    tertiaryContainer = seedColor.copy(alpha = 0.7f),
    onTertiaryContainer = Color.White,
    background = Color.Black,
    onBackground = Color(0xFFE6E1E5),
    surface = Color.Black,
    onSurface = Color(0xFFE6E1E5),
    surfaceVariant = Color(0xFF1A1A1A),
    onSurfaceVariant = Color(0xFFCAC4D0),
    surfaceTint = Color(0xFFBBC7FF),
    inverseSurface = Color(0xFFE6E1E5),
    inverseOnSurface = Color(0xFF313033),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF938F99),
    outlineVariant = Color(0xFF2A2A2A),
    scrim = Color(0xFF000000),
    surfaceContainer = Color(0xFF111111),
    surfaceContainerHigh = Color(0xFF1A1A1A),
    surfaceContainerHighest = Color(0xFF222222),
    surfaceContainerLow = Color(0xFF0A0A0A),
    surfaceContainerLowest = Color.Black,
)

@Composable
fun SeldaroTheme(
    darkTheme: Boolean = false,
    useBlack: Boolean = false,
    content: @Composable () -> Unit,
) {
    // One-time branding setup on first composition.
    remember {
        // remember with no keys runs this block only when this call enters composition, not on
        // recompositions.
        SeldaroBranding.applyFromConfig()
        true
    }

    // Collecting the flow makes a setSeedColor call recompose this function and rebuild the
    // scheme.
    val brandPrimary by SeldaroTheme.seedColor.collectAsState()
    val colorScheme = when {
        // useBlack is tested first, so it wins whatever darkTheme says; for example
        // darkTheme=false with useBlack=true still gives the black scheme.
        useBlack -> buildBlackColorScheme(brandPrimary)
        darkTheme -> buildDarkColorScheme(brandPrimary)
        else -> buildLightColorScheme(brandPrimary)
    }
    // There is no black variant of the Seldaro colors, so the black mode reuses the dark ones.
    val colors = if (useBlack || darkTheme) darkColors() else lightColors()
    // Haptics are remembered so every recomposition provides the same instance, while the other
    // locals below are built anew each time.
    val haptics = remember { platformSeldaroHaptics() }

    CompositionLocalProvider(
        LocalSeldaroColors provides colors,
        LocalSeldaroSpacing provides SeldaroSpacing(),
        LocalSeldaroMotion provides SeldaroMotion(),
        LocalSeldaroShapes provides SeldaroShapes(),
        LocalSeldaroElevation provides SeldaroElevation(),
        LocalSeldaroBlur provides SeldaroBlur(),
        LocalSeldaroIconography provides SeldaroIconography(),
        LocalSeldaroHaptics provides haptics,
        LocalGlassTheme provides GlassTheme(),
    ) {
        // MaterialTheme sits inside the provider, so content reads the Material values and the
        // Seldaro locals together.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = SeldaroMaterialShapes,
            typography = seldaroTypography,
            content = content,
        )
    }
}

@Composable
fun SeldaroThemeWithPreferences(
    content: @Composable () -> Unit,
) {
    // Load stored preferences and register UI strings once on first composition.
    remember {
        // load() runs before mode is collected below, so the first read already sees any stored
        // mode; its guard keeps a later remount from overwriting a mode set through setMode.
        SeldaroTheme.load()
        UiStrings.ensureRegistered()
        true
    }

    val themeMode by SeldaroTheme.mode.collectAsState()
    // This is read on every mode but used only for SYSTEM, where a change to the system setting
    // recomposes and switches the scheme.
    val systemInDarkTheme = isSystemInDarkTheme()

    val darkTheme = when (themeMode) {
        SeldaroThemeMode.LIGHT -> false
        SeldaroThemeMode.DARK -> true
        SeldaroThemeMode.BLACK -> true
        SeldaroThemeMode.SYSTEM -> systemInDarkTheme
    }
    // BLACK sets both flags, but the black check in SeldaroTheme takes precedence.
    val pureBlack = themeMode == SeldaroThemeMode.BLACK

    // For example, BLACK passes darkTheme=true and useBlack=true, giving the black Material scheme
    // with dark Seldaro colors, while SYSTEM on a dark device passes true and false, giving the
    // dark scheme.
    SeldaroTheme(darkTheme = darkTheme, useBlack = pureBlack, content = content)
}

/** Material typography used by [SeldaroTheme]. */
internal val seldaroTypography = Typography()
