/*
 * Bundles prefix, suffix, header and full prompt text with a token estimate; isSingleLine defaults
 * to false when omitted.
 */
package com.seldaro.ai.engine

data class FIMPrompt(
    val prefix: String,
    val suffix: String,
    val contextHeader: String,
    val fullPrompt: String,
    val estimatedTokens: Int,
    val isSingleLine: Boolean = false
)
