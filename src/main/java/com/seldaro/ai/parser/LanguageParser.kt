/*
 * A contract for turning source text in one named language into a parse result.
 */
package com.seldaro.ai.parser

interface LanguageParser {
    val language: String
    fun parse(content: String): LanguageParseResult
}
