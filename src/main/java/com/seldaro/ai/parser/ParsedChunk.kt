/*
 * A named or unnamed span of lines with its text, optionally tied to a symbol index.
 */
package com.seldaro.ai.parser

data class ParsedChunk(
    val name: String?,
    val kind: String,
    val startLine: Int,
    val endLine: Int,
    val content: String,
    val symbolIndex: Int?,
)
