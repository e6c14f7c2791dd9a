/*
 * Maps a language id to a LanguageParser. A fixed table of hand-written parsers is keyed by each
 * parser's own language, with extra "cpp" and "objc" entries served by CParser variants, and a
 * separate table holds ANTLR adapters. Lookup tries the ANTLR table first when preferAntlr is set,
 * then the hand table, then a GenericParser. preferAntlr is mutable shared state read on every
 * lookup.
 */
package com.seldaro.ai.parser

import com.seldaro.ai.parser.antlr.AntlrKotlinParser
import com.seldaro.ai.parser.antlr.AntlrParserAdapter
import com.seldaro.ai.parser.parsers.CParser
import com.seldaro.ai.parser.parsers.CSharpParser
import com.seldaro.ai.parser.parsers.DartParser
import com.seldaro.ai.parser.parsers.ElixirParser
import com.seldaro.ai.parser.parsers.GenericParser
import com.seldaro.ai.parser.parsers.GoParser
import com.seldaro.ai.parser.parsers.HaskellParser
import com.seldaro.ai.parser.parsers.JavaParser
import com.seldaro.ai.parser.parsers.JavaScriptParser
import com.seldaro.ai.parser.parsers.KotlinParser
import com.seldaro.ai.parser.parsers.LuaParser
import com.seldaro.ai.parser.parsers.PHPParser
import com.seldaro.ai.parser.parsers.PythonParser
import com.seldaro.ai.parser.parsers.RubyParser
import com.seldaro.ai.parser.parsers.RustParser
import com.seldaro.ai.parser.parsers.ScalaParser
import com.seldaro.ai.parser.parsers.ShellParser
import com.seldaro.ai.parser.parsers.SwiftLangParser
import com.seldaro.ai.parser.parsers.TypeScriptParser
import com.seldaro.ai.parser.parsers.ZigParser

/** Routes a language id to its parser, falling back to [GenericParser] and an optional ANTLR engine. */
object ParserRegistry {

    /** When true, languages with an available [AntlrParserAdapter] prefer it over the hand parser. */
    var preferAntlr: Boolean = true

    /**
     * associateBy keeps the last parser for a duplicate language, and the cpp and objc entries
     * added with + replace any list entry with the same key.
     */
    private val parsers: Map<String, LanguageParser> = listOf(
        KotlinParser(), SwiftLangParser(), PythonParser(), JavaScriptParser(),
        TypeScriptParser(), JavaParser(), GoParser(), RustParser(), CParser(),
        RubyParser(), PHPParser(), CSharpParser(), DartParser(), ScalaParser(),
        LuaParser(), ShellParser(), ElixirParser(), HaskellParser(), ZigParser(),
    ).associateBy { it.language } + mapOf(
        "cpp" to CParser("cpp"),
        "objc" to CParser("objc"),
    )

    /** ANTLR engines, keyed by language. */
    private val antlrParsers: Map<String, AntlrParserAdapter> =
        listOf(AntlrKotlinParser()).associateBy { it.language }

    fun parser(language: String): LanguageParser {
        if (preferAntlr) {
            // Availability is checked on every call, so an unavailable engine falls through to the
            // hand parser.
            antlrParsers[language]?.takeIf { it.isAvailable() }?.let { return it }
        }
        // Unknown languages get a new GenericParser on each call; it is never cached.
        return parsers[language] ?: GenericParser(language)
    }

    /**
     * Only hand-parser keys are listed, so ANTLR-only or fallback languages do not appear.
     */
    val supportedLanguages: List<String>
        get() = parsers.keys.sorted()

    val antlrLanguages: List<String>
        get() = antlrParsers.keys.sorted()
}
