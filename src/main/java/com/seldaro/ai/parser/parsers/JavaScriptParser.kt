/*
 * Scans JavaScript or TypeScript source one line at a time, skipping blank lines, line comments
 * and block comments, and records imports and top-level declarations with a fixed set of regexes.
 * The checks run in a fixed order and the first one that matches ends work on that line, except a
 * require line, which can also match a declaration. Two pieces of state carry across lines:
 * whether a block comment is open, and the start line of an import whose bindings span several
 * lines. For brace-delimited kinds, the end line comes from ParserUtils.findClosingBrace. The
 * collected symbols then go to ParserUtils.buildBraceChunks, and the symbols and chunks go to
 * CodeAnalyzer for type relations, call edges and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * JavaScript and TypeScript brace-based parser. Extracts imports, classes, interfaces,
 * functions (regular and arrow), enums, and type aliases.
 */
class JavaScriptParser : LanguageParser {

    /**
     * This value is passed to CodeAnalyzer.extractTypeRelations at the end of parse.
     */
    override val language: String = "javascript"

    companion object {
        /**
         * Matches only when from and the quoted path are on the same line as import, e.g. import x
         * from 'y' captures y.
         */
        private val IMPORT_FROM_REGEX = Regex("^import\\s+.*\\s+from\\s+['\"]([^'\"]+)['\"]")
        private val SIDE_EFFECT_IMPORT_REGEX = Regex("^import\\s+['\"]([^'\"]+)['\"]")
        /**
         * Matches a line that starts with import and opens a brace with no closing brace and no
         * quote, e.g. import React, { or import {.
         */
        private val MULTILINE_IMPORT_START_REGEX = Regex("^import\\s+[^'\"]*\\{[^}]*$")
        /**
         * Searched anywhere on continuation lines, so } from './util' captures ./util.
         */
        private val MULTILINE_IMPORT_END_REGEX = Regex("\\bfrom\\s+['\"]([^'\"]+)['\"]")
        /**
         * Not anchored, so the require can appear anywhere on the line, but the binding must be
         * one plain identifier; a destructuring pattern like const { a } = require('a') does not
         * match.
         */
        private val REQUIRE_REGEX = Regex("(?:const|let|var)\\s+\\w+\\s*=\\s*require\\s*\\(\\s*['\"]([^'\"]+)['\"]\\s*\\)")
        private val CLASS_REGEX = Regex("^(?:export\\s+(?:default\\s+)?)?(?:abstract\\s+)?class\\s+(\\w+)")
        private val INTERFACE_REGEX = Regex("^(?:export\\s+)?interface\\s+(\\w+)")
        /**
         * The name must be followed by = or <, so both type Id = string and type Box<T> = ...
         * match.
         */
        private val TYPE_ALIAS_REGEX = Regex("^(?:export\\s+)?type\\s+(\\w+)\\s*[=<]")
        private val ENUM_REGEX = Regex("^(?:export\\s+)?(?:const\\s+)?enum\\s+(\\w+)")
        /**
         * The optional star covers generators: function* gen( and function *gen( both capture gen.
         */
        private val FUNCTION_REGEX = Regex("^(?:export\\s+(?:default\\s+)?)?(?:async\\s+)?function\\s*\\*?\\s+(\\w+)")
        /**
         * Example: export const load = async (id) => { yields load. The parameters must be either
         * a parenthesised list or a single unparenthesised identifier before =>.
         */
        private val ARROW_FUNCTION_REGEX = Regex("^(?:export\\s+(?:default\\s+)?)?(?:const|let|var)\\s+(\\w+)\\s*=\\s*(?:async\\s+)?(?:\\([^)]*\\)|[\\w$]+)\\s*=>")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        var inBlockComment = false
        // Holds the 1-based line where a multi-line import began; 0 means no import is pending.
        var pendingImportLine = 0

        for (i in lines.indices) {
            val lineNumber = i + 1
            val trimmed = lines[i].trim()

            if (inBlockComment) {
                if (trimmed.contains("*/")) inBlockComment = false
                continue
            }
            if (trimmed.startsWith("/*")) {
                inBlockComment = !trimmed.contains("*/")
                continue
            }
            if (trimmed.startsWith("//")) continue
            if (trimmed.isEmpty()) continue

            // Continuation of an import whose bindings span several lines
            if (pendingImportLine > 0) {
                MULTILINE_IMPORT_END_REGEX.find(trimmed)?.let { imports.add(ParsedImport(it.groupValues[1], "module", pendingImportLine)) }
                // The pending state ends at the first line containing }, even if from is not on
                // it; lines in between are never checked for declarations.
                if (trimmed.contains("}")) pendingImportLine = 0
                continue
            }

            // Import detection
            IMPORT_FROM_REGEX.find(trimmed)?.let {
                imports.add(ParsedImport(it.groupValues[1], "module", lineNumber))
                continue
            }
            SIDE_EFFECT_IMPORT_REGEX.find(trimmed)?.let {
                imports.add(ParsedImport(it.groupValues[1], "module", lineNumber))
                continue
            }
            if (MULTILINE_IMPORT_START_REGEX.containsMatchIn(trimmed)) {
                pendingImportLine = lineNumber
                continue
            }
            // A require line is still checked for declarations below
            REQUIRE_REGEX.find(trimmed)?.let {
                imports.add(ParsedImport(it.groupValues[1], "module", lineNumber))
            }

            // Class detection
            CLASS_REGEX.find(trimmed)?.let {
                val closingLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(
                    name = it.groupValues[1],
                    kind = "class",
                    lineNumber = lineNumber,
                    endLine = closingLine,
                    signature = ParserUtils.extractSignature(trimmed)
                ))
                continue
            }

            // Interface detection
            INTERFACE_REGEX.find(trimmed)?.let {
                val closingLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(
                    name = it.groupValues[1],
                    kind = "interface",
                    lineNumber = lineNumber,
                    endLine = closingLine,
                    signature = ParserUtils.extractSignature(trimmed)
                ))
                continue
            }

            // Type alias detection
            TYPE_ALIAS_REGEX.find(trimmed)?.let {
                // No endLine is passed, so a type alias covers only its first line, even when its
                // body spans several lines.
                symbols.add(ParsedSymbol(
                    name = it.groupValues[1],
                    kind = "type",
                    lineNumber = lineNumber,
                    signature = ParserUtils.extractSignature(trimmed)
                ))
                continue
            }

            // Enum detection
            ENUM_REGEX.find(trimmed)?.let {
                val closingLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(
                    name = it.groupValues[1],
                    kind = "enum",
                    lineNumber = lineNumber,
                    endLine = closingLine,
                    signature = ParserUtils.extractSignature(trimmed)
                ))
                continue
            }

            // Function detection (regular)
            FUNCTION_REGEX.find(trimmed)?.let {
                val closingLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(
                    name = it.groupValues[1],
                    kind = "function",
                    lineNumber = lineNumber,
                    endLine = closingLine,
                    signature = ParserUtils.extractSignature(trimmed)
                ))
                continue
            }

            // Arrow function detection
            ARROW_FUNCTION_REGEX.find(trimmed)?.let {
                // An expression-bodied arrow such as const double = x => x * 2 has no brace, so it
                // ends on its own line.
                val closingLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, i) else lineNumber
                symbols.add(ParsedSymbol(
                    name = it.groupValues[1],
                    kind = "function",
                    lineNumber = lineNumber,
                    endLine = closingLine,
                    signature = ParserUtils.extractSignature(trimmed)
                ))
            }
        }

        // Chunks must be built before the call-edge and metrics steps, which both take them.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, this.language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }
}
