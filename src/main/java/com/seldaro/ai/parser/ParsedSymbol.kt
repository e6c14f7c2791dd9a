/*
 * A symbol with its kind and start line; its end line, signature and parent index are optional.
 */
package com.seldaro.ai.parser

data class ParsedSymbol(
    val name: String,
    val kind: String,
    val lineNumber: Int,
    val endLine: Int? = null,
    val signature: String? = null,
    val parentIndex: Int? = null,
)
