package com.seldaro.ui.locale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Detects and provides the correct [LayoutDirection] based on the current language.
 *
 * RTL languages: Arabic (ar), Hebrew (he), Persian (fa), Urdu (ur), Pashto (ps),
 * Sindhi (sd), Yiddish (yi), Kurdish (ku).
 *
 * ### Usage in a component
 * ```
 * @Composable
 * fun MyScreen() {
 *     val dir = rememberLayoutDirection()
 *     CompositionLocalProvider(LocalLayoutDirection provides dir) {
 *         // content renders RTL for Arabic etc.
 *     }
 * }
 * ```
 *
 * Or simply wrap your root composable with [SeldaroLayoutDirection].
 */
private val RTL_LANGUAGES = setOf("ar", "he", "fa", "ur", "ps", "sd", "yi", "ku")

/**
 * Returns the current [LayoutDirection] based on the active language.
 * Defaults to [LayoutDirection.Ltr] when the language is unknown.
 */
@Composable
public fun rememberLayoutDirection(): LayoutDirection {
    val lang by SeldaroStrings.currentLanguage.collectAsState()
    // Keyed on lang, so the direction is recomputed only when the language changes. Codes outside
    // the set, including empty, give Ltr.
    return remember(lang) {
        if (lang in RTL_LANGUAGES) LayoutDirection.Rtl else LayoutDirection.Ltr
    }
}

/**
 * Wraps [content] with the correct [LayoutDirection] for the current language.
 *
 * ### Usage
 * ```
 * // In App.kt, wrap the root
 * fun App() {
 *     SeldaroLayoutDirection {
 *         NavHost(...)
 *     }
 * }
 * ```
 *
 * Only applies if [SeldaroStrings] has a [LocaleConfig] with RTL enabled and a current language is set.
 * Otherwise [content] keeps the inherited layout direction.
 */
@Composable
public fun SeldaroLayoutDirection(content: @Composable () -> Unit) {
    val lang by SeldaroStrings.currentLanguage.collectAsState()
    val config = SeldaroStrings.getLocaleConfig()
    // When there is no config, RTL is disabled, or the language is empty, nothing is provided, so
    // content keeps its parent's direction.
    if (config != null && config.enableRTL && lang.isNotEmpty()) {
        val dir = rememberLayoutDirection()
        CompositionLocalProvider(LocalLayoutDirection provides dir) {
            content()
        }
    } else {
        content()
    }
}

/**
 * Returns true if the currently active language is right-to-left.
 */
@Composable
public fun isCurrentLocaleRtl(): Boolean {
    val lang by SeldaroStrings.currentLanguage.collectAsState()
    // This ignores localeConfig.enableRTL, so it can return true while SeldaroLayoutDirection
    // leaves the layout untouched.
    return lang in RTL_LANGUAGES
}
