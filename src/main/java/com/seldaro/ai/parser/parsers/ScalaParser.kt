/*
 * Finds imports and declarations in Scala source by testing each trimmed line against anchored
 * regexes, after dropping comments, blank lines and package clauses. Only the first pattern that
 * matches a line is recorded, so check order decides its kind. Symbols then feed
 * ParserUtils.buildBraceChunks, and symbols plus chunks feed the CodeAnalyzer steps that fill the
 * result.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class ScalaParser : LanguageParser {
    override val language = "scala"

    /**
     * Patterns see the trimmed line, so ^ also matches indented members such as methods inside a
     * class.
     */
    companion object {
        private val IMPORT_REGEX = Regex("""^import\s+(.+)$""")
        private val OBJECT_REGEX = Regex("""^(?:case\s+)?object\s+(\w+)""")
        private val TRAIT_REGEX = Regex("""^(?:sealed\s+)?trait\s+(\w+)""")
        private val CLASS_REGEX = Regex("""^(?:abstract\s+|sealed\s+|case\s+)*class\s+(\w+)""")
        private val ENUM_REGEX = Regex("""^enum\s+(\w+)""")
        /**
         * 'private[core] def run' gives run; override must come before the access modifier.
         */
        private val DEF_REGEX = Regex("""^(?:override\s+)?(?:private|protected|private\[.+\])?\s*def\s+(\w+)""")
        private val VAL_VAR_REGEX = Regex("""^(?:lazy\s+)?(?:val|var)\s+(\w+)""")
        private val TYPE_ALIAS_REGEX = Regex("""^type\s+(\w+)""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        var inBlockComment = false
        for ((lineIdx, line) in lines.withIndex()) {
            val lineNum = lineIdx + 1; val trimmed = line.trim()
            if (inBlockComment) { if (trimmed.contains("*/")) inBlockComment = false; continue }
            if (trimmed.startsWith("/*")) { inBlockComment = !trimmed.contains("*/"); continue }
            if (trimmed.startsWith("//")) continue; if (trimmed.isEmpty() || trimmed.startsWith("package ")) continue
            // trim(';') strips semicolons at both ends: 'import scala.util.Try;' is stored as
            // scala.util.Try.
            IMPORT_REGEX.find(trimmed)?.let { imports.add(ParsedImport(it.groupValues[1].trim(';'), "module", lineNum)); continue }
            // 'case object Empty' yields Empty as an object; objects, traits and enums seek a
            // closing brace whether or not their line holds {.
            OBJECT_REGEX.find(trimmed)?.let { symbols.add(ParsedSymbol(it.groupValues[1], "object", lineNum, ParserUtils.findClosingBrace(lines, lineIdx), ParserUtils.extractSignature(trimmed))); continue }
            TRAIT_REGEX.find(trimmed)?.let { symbols.add(ParsedSymbol(it.groupValues[1], "trait", lineNum, ParserUtils.findClosingBrace(lines, lineIdx), ParserUtils.extractSignature(trimmed))); continue }
            // Without { on its line, as in 'case class P(x: Int)', the class ends on its own line.
            CLASS_REGEX.find(trimmed)?.let { m -> val endLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, lineIdx) else lineNum; symbols.add(ParsedSymbol(m.groupValues[1], "class", lineNum, endLine, ParserUtils.extractSignature(trimmed))); continue }
            ENUM_REGEX.find(trimmed)?.let { symbols.add(ParsedSymbol(it.groupValues[1], "enum", lineNum, ParserUtils.findClosingBrace(lines, lineIdx), ParserUtils.extractSignature(trimmed))); continue }
            DEF_REGEX.find(trimmed)?.let { m -> val endLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, lineIdx) else lineNum; symbols.add(ParsedSymbol(m.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed))); continue }
            // Fields and aliases get no end line; an alias keeps the whole trimmed line as
            // signature.
            VAL_VAR_REGEX.find(trimmed)?.let { symbols.add(ParsedSymbol(it.groupValues[1], "variable", lineNum, null, ParserUtils.extractSignature(trimmed))); continue }
            TYPE_ALIAS_REGEX.find(trimmed)?.let { symbols.add(ParsedSymbol(it.groupValues[1], "typealias", lineNum, null, trimmed)); continue }
        }
        // Chunks are built once and shared by the call-edge and metrics steps.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        return LanguageParseResult(symbols, imports, chunks, CodeAnalyzer.extractTypeRelations(symbols, language), CodeAnalyzer.extractCallEdges(symbols, chunks), CodeAnalyzer.computeMetrics(content, symbols, chunks))
    }
}
