package com.seldaro.ui.theme

import androidx.compose.ui.graphics.Color
import com.seldaro.storage.store.UserDefaults
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Live theme host.
 * Observe [mode] / [seedColor] with collectAsState in the app root.
 */
object SeldaroTheme {

    private val _mode = MutableStateFlow(SeldaroThemeMode.SYSTEM)
    val mode: StateFlow<SeldaroThemeMode> = _mode

    private val _seedColor = MutableStateFlow(Color(0xFF4C6FFF))
    val seedColor: StateFlow<Color> = _seedColor

    fun setMode(mode: SeldaroThemeMode) {
        _mode.value = mode
        // The in-memory mode is set first, so the UI changes even when storing throws, which
        // runCatching swallows.
        runCatching { UserDefaults.shared().store("theme_mode", mode.toStorageValue()) }
    }

    fun setSeedColor(color: Color) {
        // The seed color is never persisted, so load() does not restore it.
        _seedColor.value = color
    }

    fun load() {
        if (hydrated) return // once — never reset _mode on repeated load()
        hydrated = true
        val saved = runCatching { UserDefaults.shared().retrieve("theme_mode") }
            .getOrNull()
        savedModeOrNull(saved)?.let { _mode.value = it } // null => keep current mode
    }

    fun reset() {
        _mode.value = SeldaroThemeMode.SYSTEM
        // Must match the initial _seedColor value.
        _seedColor.value = Color(0xFF4C6FFF)
        hydrated = false // allow load() to hydrate again
    }

    private var hydrated = false

    /**
     * These strings are the persisted format and must match savedModeOrNull. Renaming one makes
     * saved values read back as null, so load() keeps the current mode.
     */
    private fun SeldaroThemeMode.toStorageValue(): String = when (this) {
        SeldaroThemeMode.LIGHT -> "light"
        SeldaroThemeMode.DARK -> "dark"
        SeldaroThemeMode.BLACK -> "black"
        SeldaroThemeMode.SYSTEM -> "system"
    }

    internal fun savedModeOrNull(raw: String?): SeldaroThemeMode? = when (raw) {
        "light" -> SeldaroThemeMode.LIGHT
        "dark" -> SeldaroThemeMode.DARK
        "black" -> SeldaroThemeMode.BLACK
        "system" -> SeldaroThemeMode.SYSTEM
        else -> null // unknown/missing: caller keeps the current mode
    }
}
