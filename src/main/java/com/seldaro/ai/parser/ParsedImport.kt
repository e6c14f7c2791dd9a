/*
 * One import's name, its kind string and the line where it appears.
 */
package com.seldaro.ai.parser

data class ParsedImport(
    val name: String,
    val kind: String,
    val lineNumber: Int,
)
