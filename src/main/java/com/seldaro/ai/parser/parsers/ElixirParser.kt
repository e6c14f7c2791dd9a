/*
 * Scans Elixir source line by line and records alias, import, use and require lines as imports and
 * def-style declarations as symbols. It then cuts a text chunk for each symbol and hands symbols
 * and chunks to CodeAnalyzer for relations, call edges and metrics. Each declaration's end line
 * comes from findElixirEnd, which walks forward from the declaration and balances do/fn openers
 * against end closers. Symbol line numbers are 1-based while findElixirEnd takes a 0-based index,
 * and chunk slicing relies on the end being the 1-based line of the closing end. Nested
 * declarations each get their own symbol, so a module's chunk also holds its functions' text.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedChunk
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol

/**
 * Full Elixir parser.
 * Extracts: defmodule, def, defp, defmacro, defprotocol, defimpl, alias, import, use, require
 * Chunks split by top-level block boundaries using `end` matching.
 */
class ElixirParser : LanguageParser {

    /**
     * Also passed to CodeAnalyzer.extractTypeRelations as the language key.
     */
    override val language = "elixir"

    companion object {
        /**
         * Every pattern here is anchored at ^ and tested against the trimmed line, so only a
         * keyword at the start of a line is found; the name group allows dots, e.g. `alias
         * Foo.Bar` gives `Foo.Bar`.
         */
        private val IMPORT_REGEX        = Regex("""^(?:alias|import|use|require)\s+([\w.]+)""")
        private val MODULE_REGEX        = Regex("""^defmodule\s+([\w.]+)""")
        private val PROTOCOL_REGEX      = Regex("""^defprotocol\s+([\w.]+)""")
        private val IMPL_REGEX          = Regex("""^defimpl\s+([\w.]+)""")
        /**
         * The `\s+` after the keyword keeps `def` from matching `defp`, `defmodule` or `defmacro`,
         * and the optional `?` or `!` keeps names like `valid?` whole.
         */
        private val DEF_REGEX           = Regex("""^def\s+(\w+[?!]?)""")
        private val DEFP_REGEX          = Regex("""^defp\s+(\w+[?!]?)""")
        private val MACRO_REGEX         = Regex("""^defmacro\s+(\w+[?!]?)""")
        /**
         * `(?!:)` rejects the keyword form `do:` so it never counts as an opener, and `\b` keeps
         * words such as `done` from matching.
         */
        private val BLOCK_OPENER_REGEX  = Regex("""\b(?:do|fn)\b(?!:)""")
        private val KEYWORD_DO_REGEX    = Regex("""\bdo:""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines   = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        for ((i, rawLine) in lines.withIndex()) {
            val lineNum = i + 1
            val line    = rawLine.trim()

            // Only lines whose trimmed text starts with `#` are skipped; a trailing comment after
            // code stays in the line.
            if (line.startsWith("#") || line.isEmpty()) continue

            // Imports / requires
            IMPORT_REGEX.find(line)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1], "module", lineNum))
                // Tests run in a fixed order and `continue` moves on at the first match, so each
                // line yields at most one import or symbol.
                continue
            }

            // Modules and protocols
            MODULE_REGEX.find(line)?.let { m ->
                val end = findElixirEnd(lines, i)
                // The end is the 1-based line of the closing `end`; the trimmed start line is kept
                // as the signature.
                symbols.add(ParsedSymbol(m.groupValues[1], "module", lineNum, end, line))
                continue
            }
            PROTOCOL_REGEX.find(line)?.let { m ->
                val end = findElixirEnd(lines, i)
                symbols.add(ParsedSymbol(m.groupValues[1], "protocol", lineNum, end, line))
                continue
            }
            IMPL_REGEX.find(line)?.let { m ->
                val end = findElixirEnd(lines, i)
                symbols.add(ParsedSymbol(m.groupValues[1], "implementation", lineNum, end, line))
                continue
            }

            // Functions
            DEF_REGEX.find(line)?.let { m ->
                val end = findElixirEnd(lines, i)
                symbols.add(ParsedSymbol(m.groupValues[1], "function", lineNum, end, line))
                continue
            }
            DEFP_REGEX.find(line)?.let { m ->
                val end = findElixirEnd(lines, i)
                // Private functions get the same kind as public ones, so `def` and `defp` are not
                // told apart in the result.
                symbols.add(ParsedSymbol(m.groupValues[1], "function", lineNum, end, line))
                continue
            }
            MACRO_REGEX.find(line)?.let { m ->
                val end = findElixirEnd(lines, i)
                symbols.add(ParsedSymbol(m.groupValues[1], "macro", lineNum, end, line))
                continue
            }
        }

        // Build chunks
        val chunks: List<ParsedChunk> = symbols.mapIndexed { idx, sym ->
            val startIdx = sym.lineNumber - 1
            // Each symbol's line number came from i + 1 over these same lines, so startIdx lies
            // within the list here.
            if (startIdx < 0 || startIdx >= lines.size) return@mapIndexed null
            val endLine  = sym.endLine ?: sym.lineNumber
            val body     = lines.subList(startIdx, minOf(endLine, lines.size)).joinToString("\n")
            // idx is the symbol's position in `symbols`, nested symbols included.
            ParsedChunk(sym.name, sym.kind, sym.lineNumber, endLine, body, idx)
        }.filterNotNull()

        return LanguageParseResult(
            symbols       = symbols,
            imports       = imports,
            chunks        = chunks,
            typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language),
            callEdges     = CodeAnalyzer.extractCallEdges(symbols, chunks),
            metrics       = CodeAnalyzer.computeMetrics(content, symbols, chunks)
        )
    }

    /**
     * Find the `end` that closes an Elixir block.
     * Counts `do`/`fn` openers and `end` closers.
     */
    private fun findElixirEnd(lines: List<String>, fromLine: Int): Int {
        // find is called once per line, so a line holding both `do` and `fn` raises depth by one
        // only.
        var depth = 0
        // For `defmodule A do`, `def f do`, `end`, `end` starting at the module, depth goes 1, 2,
        // 1, 0 and the fourth line's number is returned.
        for (i in fromLine until lines.size) {
            val line = lines[i].trim()
            // A start line in keyword form (`do:`) is a one-line definition.
            if (i == fromLine && KEYWORD_DO_REGEX.containsMatchIn(line)) return i + 1
            // Count block openers
            BLOCK_OPENER_REGEX.find(line)?.let { depth++ }
            // Count `end` closers
            if (line == "end" || line.startsWith("end)") || line.startsWith("end ")) {
                // Only a trimmed line equal to `end`, or starting with `end)` or `end `, closes a
                // block. If the start line has no opener and no `do:`, the first such line closes it.
                depth--
                if (depth <= 0) return i + 1
            }
        }
        // Reached when no closer brings depth to zero before input ends; the symbol then spans
        // only its own line.
        return fromLine + 1
    }
}
