package com.seldaro.ui.locale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Currency formatting context: the ISO 4217 [code] and optional [symbol]
 * used when rendering money. Provided to a composition through
 * [ProvideCurrencyFormat].
 */
data class CurrencyFormat(
    val code: String = "",
    val symbol: String? = null,
) {
    /**
     * Normalized on every read, so " usd " yields "USD" while code keeps its raw form.
     */
    val isoCode: String get() = code.trim().uppercase()
    /**
     * A blank or whitespace-only code counts as unresolved.
     */
    fun isResolved(): Boolean = isoCode.isNotEmpty()
}

/** Currency context for the current composition; unresolved by default. */
val LocalCurrencyFormat = staticCompositionLocalOf { CurrencyFormat() }

/**
 * Provide the business currency to everything in [content]:
 * `ProvideCurrencyFormat(code = "EUR") { ... }`.
 */
@Composable
fun ProvideCurrencyFormat(
    code: String,
    symbol: String? = null,
    content: @Composable () -> Unit,
) {
    // Rebuilt only when code or symbol change, keeping the provided value stable across
    // recompositions.
    val value = remember(code, symbol) { CurrencyFormat(code = code, symbol = symbol) }
    CompositionLocalProvider(LocalCurrencyFormat provides value, content = content)
}
