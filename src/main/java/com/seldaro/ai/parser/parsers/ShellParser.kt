/*
 * Collects sourced files and function, exported, readonly, declared and alias names from shell
 * scripts, one trimmed line at a time; lines starting with # and blank lines are skipped. The
 * first matching pattern wins. Functions get end lines from ParserUtils.findClosingBrace or
 * findShellEnd, and the symbols then drive chunking and CodeAnalyzer.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class ShellParser : LanguageParser {
    override val language = "shell"

    companion object {
        /**
         * Matches 'source x' or '. x' and stops at a quote, semicolon or space: '. "$DIR/env.sh"'
         * gives $DIR/env.sh.
         */
        private val SOURCE_REGEX = Regex("""^(?:source|\.)\s+['"]?([^'";\s]+)""")
        private val FUNCTION_KEYWORD_REGEX = Regex("""^function\s+(\w+)""")
        /**
         * Needs the brace on the same line; 'name()' with { on the next line matches nothing.
         */
        private val FUNCTION_PAREN_REGEX = Regex("""^(\w+)\s*\(\)\s*\{""")
        private val EXPORT_REGEX = Regex("""^export\s+(\w+)=""")
        /**
         * At most one flag is allowed: 'declare -a list' gives list.
         */
        private val READONLY_DECLARE_REGEX = Regex("""^(?:readonly|declare)\s+(?:-\w+\s+)?(\w+)""")
        private val ALIAS_REGEX = Regex("""^alias\s+(\w+)=""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        for ((lineIdx, line) in lines.withIndex()) {
            val lineNum = lineIdx + 1; val trimmed = line.trim()
            if (trimmed.startsWith("#")) continue; if (trimmed.isEmpty()) continue
            SOURCE_REGEX.find(trimmed)?.let { imports.add(ParsedImport(it.groupValues[1], "file", lineNum)); continue }
            FUNCTION_KEYWORD_REGEX.find(trimmed)?.let { symbols.add(ParsedSymbol(it.groupValues[1], "function", lineNum, findShellEnd(lines, lineIdx), trimmed)); continue }
            FUNCTION_PAREN_REGEX.find(trimmed)?.let { symbols.add(ParsedSymbol(it.groupValues[1], "function", lineNum, ParserUtils.findClosingBrace(lines, lineIdx), trimmed)); continue }
            // Export needs = right after the name, so a bare 'export PATH' is not recorded.
            EXPORT_REGEX.find(trimmed)?.let { symbols.add(ParsedSymbol(it.groupValues[1], "variable", lineNum, null, trimmed)); continue }
            READONLY_DECLARE_REGEX.find(trimmed)?.let { symbols.add(ParsedSymbol(it.groupValues[1], "variable", lineNum, null, trimmed)); continue }
            ALIAS_REGEX.find(trimmed)?.let { symbols.add(ParsedSymbol(it.groupValues[1], "variable", lineNum, null, trimmed)); continue }
        }
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        return LanguageParseResult(symbols, imports, chunks, CodeAnalyzer.extractTypeRelations(symbols, language), CodeAnalyzer.extractCallEdges(symbols, chunks), CodeAnalyzer.computeMetrics(content, symbols, chunks))
    }

    // When the opening brace is not on the declaration line, the body ends at the first line holding only "}".
    private fun findShellEnd(lines: List<String>, fromLine: Int): Int {
        if (lines[fromLine].trim().contains("{")) return ParserUtils.findClosingBrace(lines, fromLine)
        // Example: 'function f' at index 4 and a lone } at index 9 returns 10, a one-based line
        // number.
        for (i in fromLine + 1 until lines.size) if (lines[i].trim() == "}") return i + 1
        // Without a lone }, the end is the declaration's own line number.
        return fromLine + 1
    }
}
