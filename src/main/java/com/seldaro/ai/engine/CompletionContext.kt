/*
 * Bundles current-line prefix and suffix, following lines, language, indent unit and single-line
 * flag.
 */
package com.seldaro.ai.engine

public data class CompletionContext(
    val currentLinePrefix: String,
    val currentLineSuffix: String,
    val nextLines: List<String>,
    val language: String,
    val indentUnit: String,
    val isSingleLine: Boolean,
)
