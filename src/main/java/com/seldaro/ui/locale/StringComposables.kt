package com.seldaro.ui.locale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

/**
 * Compose-friendly translation accessor. Resolves [key] in [module] and
 * returns the translated string. Recomposes when the active language or the
 * string revision changes.
 */
@Composable
fun seldaroString(module: String, key: String): String {
    val lang = SeldaroStrings.currentLanguage.collectAsState()
    // Subscribe to revision so the string re-renders when it changes.
    val rev = SeldaroStrings.revision.collectAsState()
    // Reading both values makes this call recompose when the language or revision changes.
    lang.value; rev.value
    return SeldaroStrings.resolve(module, key)
}

/**
 * Plural variant — resolves [key] for the given [count].
 */
@Composable
fun seldaroPluralString(module: String, key: String, count: Int): String {
    val lang = SeldaroStrings.currentLanguage.collectAsState()
    val rev = SeldaroStrings.revision.collectAsState()
    // Reading both values makes this call recompose when the language or revision changes.
    lang.value; rev.value
    return SeldaroStrings.resolve(module, key, count)
}

/**
 * Interpolation variant — resolves [key] with the given [params].
 */
@Composable
fun seldaroString(module: String, key: String, params: Map<String, String>): String {
    val lang = SeldaroStrings.currentLanguage.collectAsState()
    val rev = SeldaroStrings.revision.collectAsState()
    // Reading both values makes this call recompose when the language or revision changes.
    lang.value; rev.value
    return SeldaroStrings.resolve(module, key, params)
}
