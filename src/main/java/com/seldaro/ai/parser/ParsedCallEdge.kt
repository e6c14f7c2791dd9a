/*
 * Links a caller, given as a symbol index, to a called name and line.
 */
package com.seldaro.ai.parser

data class ParsedCallEdge(
    val callerSymbolIndex: Int,
    val calleeName: String,
    val lineNumber: Int,
)
