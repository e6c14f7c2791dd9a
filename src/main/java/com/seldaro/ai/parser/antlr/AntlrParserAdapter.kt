package com.seldaro.ai.parser.antlr

import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser

import java.util.concurrent.CancellationException

/**
 * Interface for ANTLR-backed language parsers.
 *
 * Each adapter parses source code using a generated ANTLR grammar
 * and falls back to another parser on failure.
 */
interface AntlrParserAdapter : LanguageParser {

    /** Whether this adapter is available. */
    fun isAvailable(): Boolean = true

    /** Parse using ANTLR grammar. Throws on failure. */
    fun parseWithAntlr(content: String): LanguageParseResult

    /** The fallback parser for this language, if any. */
    fun getFallbackParser(): LanguageParser? = null

    override fun parse(content: String): LanguageParseResult {
        return try {
            parseWithAntlr(content)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Catching Throwable also sends errors such as a stack overflow to the fallback. With
            // no fallback the result is empty.
            getFallbackParser()?.parse(content)
                ?: LanguageParseResult(emptyList(), emptyList(), emptyList())
        }
    }
}
