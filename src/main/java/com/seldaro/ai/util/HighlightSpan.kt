package com.seldaro.ai.util

/**
 * Syntax-highlight span from [start] to [end], tagged with a [SyntaxToken].
 */
data class HighlightSpan(
    val start: Int,
    val end: Int,
    val token: SyntaxToken,
)
