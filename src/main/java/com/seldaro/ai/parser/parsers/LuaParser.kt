/*
 * Scans Lua source one line at a time and records require imports, named and assigned function
 * definitions, and empty module tables. Only lines that start with -- are skipped; there is no
 * tracking of multi-line comments. A function's end line is found by findLuaEnd, which counts
 * block openers against end keywords. Chunks are cut directly from the source lines for each
 * symbol, and then handed to CodeAnalyzer with the symbols.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedChunk
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Lua parser. Extracts modules (local X = {}), functions (local function, global function),
 * and require statements.
 */
class LuaParser : LanguageParser {

    override val language: String = "lua"

    companion object {
        /**
         * The parentheses are optional and the pattern is not anchored, so local json =
         * require("json") and require "x" both match.
         */
        private val REQUIRE_REGEX = Regex("require\\s*\\(?['\"]([^'\"]+)['\"]\\)?")
        /**
         * Dotted and method names are kept whole: function M.util:run( captures M.util:run.
         */
        private val FUNCTION_REGEX = Regex("^(?:local\\s+)?function\\s+([\\w.:]+)\\s*\\(")
        /**
         * Covers assignments such as M.handler = function( and captures M.handler.
         */
        private val VAR_FUNCTION_REGEX = Regex("^(?:local\\s+)?([\\w.]+)\\s*=\\s*function\\s*\\(")
        /**
         * Only an empty table literal matches; local M = { a = 1 } does not.
         */
        private val MODULE_TABLE_REGEX = Regex("^local\\s+(\\w+)\\s*=\\s*\\{\\}")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        for (i in lines.indices) {
            val lineNumber = i + 1
            val trimmed = lines[i].trim()

            // A long comment opened with --[[ skips only its first line; its later lines are still
            // scanned.
            if (trimmed.startsWith("--")) continue
            if (trimmed.isEmpty()) continue

            // require statement
            REQUIRE_REGEX.find(trimmed)?.let {
                imports.add(ParsedImport(it.groupValues[1], "module", lineNumber))
                // A require line is not checked for function or table declarations.
                continue
            }

            // function definition
            FUNCTION_REGEX.find(trimmed)?.let {
                val closingLine = findLuaEnd(lines, i)
                symbols.add(ParsedSymbol(
                    name = it.groupValues[1],
                    kind = "function",
                    lineNumber = lineNumber,
                    endLine = closingLine,
                    signature = ParserUtils.extractSignature(trimmed)
                ))
                continue
            }

            // variable = function
            VAR_FUNCTION_REGEX.find(trimmed)?.let {
                val closingLine = findLuaEnd(lines, i)
                symbols.add(ParsedSymbol(
                    name = it.groupValues[1],
                    kind = "function",
                    lineNumber = lineNumber,
                    endLine = closingLine,
                    signature = ParserUtils.extractSignature(trimmed)
                ))
                continue
            }

            // module table
            MODULE_TABLE_REGEX.find(trimmed)?.let {
                symbols.add(ParsedSymbol(
                    name = it.groupValues[1],
                    kind = "variable",
                    lineNumber = lineNumber,
                    signature = trimmed
                ))
            }
        }

        // Build chunks from symbols
        val chunks = mutableListOf<ParsedChunk>()
        for ((index, symbol) in symbols.withIndex()) {
            val startIdx = symbol.lineNumber - 1
            if (startIdx < 0 || startIdx >= lines.size) continue
            val endIdx = symbol.endLine ?: symbol.lineNumber
            val chunkLines = lines.subList(startIdx, minOf(endIdx, lines.size))
            chunks.add(ParsedChunk(
                name = symbol.name,
                kind = symbol.kind,
                startLine = symbol.lineNumber,
                endLine = endIdx,
                content = chunkLines.joinToString("\n"),
                symbolIndex = index
            ))
        }

        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, this.language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    /**
     * Returns the 1-based line at which depth first drops to zero or below. For function f() at
     * depth 1, if x then at depth 2, end at depth 1 and end at depth 0, it returns the last end's
     * line. If no such line is found, it returns the definition's own line.
     */
    private fun findLuaEnd(lines: List<String>, fromLine: Int): Int {
        var depth = 0
        for (i in fromLine until lines.size) {
            val trimmed = lines[i].trim()
            // Any line containing function counts as an opener. A one-liner function f() return 1
            // end opens and closes on the same line, so it returns that line.
            if (trimmed.contains("function") || (trimmed.startsWith("if ") || trimmed.startsWith("for ") || trimmed.startsWith("while ") || trimmed.startsWith("do") || trimmed.startsWith("repeat"))) {
                depth++
            }
            // An "end" at the start or at the end of a trimmed line closes a block.
            if (trimmed == "end" || trimmed.startsWith("end ") || trimmed.startsWith("end)") || trimmed.startsWith("end,") ||
                (!trimmed.startsWith("--") && (trimmed.endsWith(" end") || trimmed.endsWith(" end)") || trimmed.endsWith(" end,")))) {
                // The <= 0 test also ends the scan if an end appears before any opener is counted.
                depth--
                if (depth <= 0) return i + 1
            }
        }
        return fromLine + 1
    }
}
