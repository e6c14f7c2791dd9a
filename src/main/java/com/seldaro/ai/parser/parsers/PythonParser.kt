/*
 * Scans Python source line by line, recording import and from-import lines and class and def
 * declarations. It skips comments, decorators, blank lines and triple-quoted blocks that begin a
 * line. A from-import whose parenthesis stays open sets openImportModule, and the following lines
 * are then read as its symbol list until one contains ")". Declaration ends come from indentation,
 * and the symbols then feed indent-based chunking and the CodeAnalyzer passes for type relations,
 * call edges and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class PythonParser : LanguageParser {

    override val language = "python"

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        // Tracks a triple-quoted block that began a line and did not close on it. stringDelim
        // remembers which of the two quote forms opened it.
        var inString = false
        var stringDelim = "\"\"\""
        var openImportModule: String? = null

        for (i in lines.indices) {
            val lineNum = i + 1
            val line = lines[i]
            val trimmed = line.trim()

            if (inString) {
                // Only the triple-quote form that opened the string closes it.
                if (trimmed.contains(stringDelim)) inString = false
                continue
            }
            if (trimmed.startsWith("\"\"\"") || trimmed.startsWith("'''")) {
                // Stays inside the string unless the closing delimiter follows on the same line
                val delim = if (trimmed.startsWith("\"\"\"")) "\"\"\"" else "'''"
                // drop(3) removes the opening delimiter so it is not taken for the close:
                // '"""Doc."""' stays outside a string, while '"""Doc' enters one.
                if (!trimmed.drop(3).contains(delim)) {
                    inString = true
                    stringDelim = delim
                }
                continue
            }
            if (trimmed.startsWith("#")) continue
            // Decorator lines are skipped, so a decorated definition starts at its def or class
            // line.
            if (trimmed.isEmpty() || trimmed.startsWith("@")) continue

            // Runs before the import regexes, so every non-comment line is treated as part of the
            // open list. Names are split on commas, aliases after " as " are dropped, and each
            // name gets the module prefix: under module "a", the line "b as c," records "a.b".
            openImportModule?.let { module ->
                trimmed.substringBefore("#").substringBefore(")").split(",").forEach { sym ->
                    val name = sym.trim().split(" as ").first().trim()
                    if (name.isNotEmpty()) imports.add(ParsedImport("$module.$name", "symbol", lineNum))
                }
                if (trimmed.contains(")")) openImportModule = null
                continue
            }

            FROM_IMPORT_REGEX.find(trimmed)?.let { match ->
                val module = match.groupValues[1]
                val symbolsStr = match.groupValues[2]
                // "from x import y, z as w" records "x.y" and "x.z". A lone "(" yields no names
                // and only opens the list.
                symbolsStr.removePrefix("(").substringBefore("#").substringBefore(")").split(",").forEach { sym ->
                    val name = sym.trim().split(" as ").first().trim()
                    if (name.isNotEmpty()) imports.add(ParsedImport("$module.$name", "symbol", lineNum))
                }
                if (symbolsStr.startsWith("(") && !symbolsStr.contains(")")) openImportModule = module
                continue
            }

            IMPORT_REGEX.find(trimmed)?.let { match ->
                val modulesStr = match.groupValues[1]
                modulesStr.split(",").forEach { mod ->
                    val name = mod.trim().split(" as ").first().trim()
                    imports.add(ParsedImport(name, "module", lineNum))
                }
                continue
            }

            CLASS_DECL_REGEX.find(trimmed)?.let { match ->
                val indent = line.takeWhile { it == ' ' || it == '\t' }
                val end = ParserUtils.findIndentEnd(lines, i, indent.length)
                symbols.add(ParsedSymbol(match.groupValues[1], "class", lineNum, end, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Because lines are trimmed, nested methods and inner functions also match and are
            // recorded as "function".
            FUNCTION_REGEX.find(trimmed)?.let { match ->
                val indent = line.takeWhile { it == ' ' || it == '\t' }
                val end = ParserUtils.findIndentEnd(lines, i, indent.length)
                symbols.add(ParsedSymbol(match.groupValues[1], "function", lineNum, end, ParserUtils.extractSignature(trimmed)))
            }
        }

        val chunks = ParserUtils.buildIndentChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val fileMetrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(
            symbols = symbols,
            imports = imports,
            chunks = chunks,
            typeRelations = typeRelations,
            callEdges = callEdges,
            metrics = fileMetrics,
        )
    }

    companion object {
        private val FROM_IMPORT_REGEX = Regex("""^from\s+(\S+)\s+import\s+(.+)$""")
        private val IMPORT_REGEX = Regex("""^import\s+(.+)$""")
        private val CLASS_DECL_REGEX = Regex("""^class\s+(\w+)""")
        private val FUNCTION_REGEX = Regex("""^(?:async\s+)?def\s+(\w+)""")
    }
}
