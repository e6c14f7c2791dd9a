/*
 * Row pairing a language name with a Long count of symbols.
 */
package com.seldaro.ai.db

data class SymbolCountsByLanguage(
    val language: String,
    val count: Long
)
