/*
 * Reads Haskell source line by line, skipping comments, blank lines and the module header, and
 * matches each trimmed line against prefix patterns for imports and declarations. Data types,
 * classes and instances end where the layout returns to their own indentation. Functions end after
 * their last equation, and other declarations get no end line. Chunks are then sliced straight
 * from the source lines between each symbol's start and end.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedChunk
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol

class HaskellParser : LanguageParser {
    override val language = "haskell"

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>(); val imports = mutableListOf<ParsedImport>()

        var inBlockComment = false
        for ((i, rawLine) in lines.withIndex()) {
            val idx = i + 1; val line = rawLine.trim()
            // Lines of a multi-line `{-` comment are skipped up to the line holding its closing `-}`.
            if (inBlockComment) { if (line.contains("-}")) inBlockComment = false; continue }
            if (line.startsWith("{-") && !line.contains("-}")) { inBlockComment = true; continue }
            // A `{-` line that closes on the same line is skipped here along with `--` comments.
            if (line.startsWith("--") || line.startsWith("{-") || line.isEmpty() || line.startsWith("module ")) continue

            IMPORT_REGEX.find(line)?.let { m -> imports.add(ParsedImport(m.groupValues[1], "module", idx)); continue }
            DATA_REGEX.find(line)?.let { m -> val end = findHaskellBlockEnd(lines, i); symbols.add(ParsedSymbol(m.groupValues[1], "type", idx, end, line)); continue }
            NEWTYPE_REGEX.find(line)?.let { m -> symbols.add(ParsedSymbol(m.groupValues[1], "type", idx, null, line)); continue }
            TYPE_ALIAS_REGEX.find(line)?.let { m -> symbols.add(ParsedSymbol(m.groupValues[1], "typealias", idx, null, line)); continue }
            CLASS_REGEX.find(line)?.let { m -> val end = findHaskellBlockEnd(lines, i); symbols.add(ParsedSymbol(m.groupValues[1], "class", idx, end, line)); continue }
            // Any context before `=>` is skipped and the class and its first type argument form
            // the name, so `instance Show Color where` gives "Show Color".
            INSTANCE_REGEX.find(line)?.let { m -> val end = findHaskellBlockEnd(lines, i); symbols.add(ParsedSymbol("${m.groupValues[1]} ${m.groupValues[2]}", "instance", idx, end, line)); continue }
            // Equation lines such as `area (Circle r) = pi * r * r` lack `::` and so do not match
            // here; they are folded into the function's end instead.
            TYPE_SIG_REGEX.find(line)?.let { m -> symbols.add(ParsedSymbol(m.groupValues[1], "function", idx, findHaskellFunctionEnd(lines, i, m.groupValues[1]), line)) }
        }

        val chunks = mutableListOf<ParsedChunk>()
        for ((i, sym) in symbols.withIndex()) {
            val start = sym.lineNumber - 1; if (start < 0 || start >= lines.size) continue
            val endL = sym.endLine ?: sym.lineNumber
            chunks.add(ParsedChunk(sym.name, sym.kind, sym.lineNumber, endL, lines.subList(start, minOf(endL, lines.size)).joinToString("\n"), i))
        }

        return LanguageParseResult(symbols, imports, chunks,
            CodeAnalyzer.extractTypeRelations(symbols, language),
            CodeAnalyzer.extractCallEdges(symbols, chunks),
            CodeAnalyzer.computeMetrics(content, symbols, chunks))
    }

    // A block ends at the next non-blank line indented no deeper than its first line.
    private fun findHaskellBlockEnd(lines: List<String>, fromLine: Int): Int {
        // Spaces and tabs each count as one column; if no line closes the block, lines.size is
        // returned.
        val baseIndent = lines[fromLine].takeWhile { it == ' ' || it == '\t' }.length
        for (j in fromLine + 1 until lines.size) {
            val line = lines[j]
            if (line.trim().isEmpty()) continue
            val indent = line.takeWhile { it == ' ' || it == '\t' }.length
            if (indent <= baseIndent) return j
        }
        return lines.size
    }

    // A function runs from its signature through the following equations that start with its name.
    private fun findHaskellFunctionEnd(lines: List<String>, fromLine: Int, name: String): Int {
        // The lookahead keeps `go` from matching lines that start with `go'` or `going`.
        val eqRegex = Regex("""^${Regex.escape(name)}(?![\w'])""")
        var end = findHaskellBlockEnd(lines, fromLine)
        // Each equation's block end becomes the next candidate. For `fact :: Int -> Int`, `fact 0
        // = 1`, `fact n = n * fact (n - 1)` and `main :: IO ()` on indices 0 to 3, the end moves
        // 1, 2, 3 and stops at `main`.
        while (end < lines.size && eqRegex.containsMatchIn(lines[end].trim())) end = findHaskellBlockEnd(lines, end)
        return end
    }

    companion object {
        private val IMPORT_REGEX = Regex("""^import\s+(?:qualified\s+)?([\w.]+)""")
        private val DATA_REGEX = Regex("""^data\s+(\w+)""")
        private val NEWTYPE_REGEX = Regex("""^newtype\s+(\w+)""")
        private val TYPE_ALIAS_REGEX = Regex("""^type\s+(\w+)""")
        /**
         * `class (Eq a) => Ord a where` gives "Ord"; the `where` must be on the same line.
         */
        private val CLASS_REGEX = Regex("""^class\s+.*?(\w+)\s+\w+\s+where""")
        private val INSTANCE_REGEX = Regex("""^instance\s+(?:.*=>\s*)?.*?(\w+)\s+(\([^)]*\)|\[[^\]]*\]|\w+)""")
        private val TYPE_SIG_REGEX = Regex("""^(\w+)\s+::""")
    }
}
