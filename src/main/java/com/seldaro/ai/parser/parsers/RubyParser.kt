/*
 * Reads Ruby source one line at a time and turns recognised lines into import and symbol records.
 * Each line is trimmed and skipped when blank, a # comment or inside a =begin/=end block.
 * Otherwise it is tried against anchored patterns in a fixed order, and the first match wins.
 * Modules, classes and methods get their end line from findRubyEnd. The symbols then feed
 * indentation chunking and the shared CodeAnalyzer passes.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Parser Ruby: class, module, def (métodos), attr_*, require, include/extend/prepend.
 */
class RubyParser : LanguageParser {

    override val language = "ruby"

    companion object {
        /**
         * Whitespace must follow require, so require_relative lines fall through to the next
         * pattern.
         */
        private val REQUIRE_REGEX        = Regex("^require\\s+['\"]([^'\"]+)['\"]")
        private val REQUIRE_RELATIVE_REGEX = Regex("^require_relative\\s+['\"]([^'\"]+)['\"]")
        private val INCLUDE_REGEX        = Regex("^(?:include|extend|prepend)\\s+(\\w[\\w:]*)")
        private val MODULE_REGEX         = Regex("^module\\s+(\\w[\\w:]*)")
        private val CLASS_REGEX          = Regex("^class\\s+(\\w[\\w:]*)")
        /**
         * Keeps a self. prefix and a trailing ?, ! or =, so def self.valid? yields self.valid?.
         */
        private val DEF_REGEX            = Regex("^def\\s+((?:self\\.)?[\\w?!=]+)")
        private val ATTR_REGEX           = Regex("^attr_(?:accessor|reader|writer)\\s+(.+)$")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines   = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        // Trackeamos si estamos dentro de un bloque =begin...=end
        var inBlockComment = false

        lines.forEachIndexed { idx, line ->
            val ln      = idx + 1
            val trimmed = line.trim()

            // Manejo de bloque de comentarios =begin/=end
            when {
                // Every line, code included, is ignored until one whose trimmed text is exactly
                // =end; =begin followed by other text does not start a block.
                inBlockComment -> {
                    if (trimmed == "=end") inBlockComment = false
                    return@forEachIndexed
                }
                trimmed == "=begin" -> {
                    inBlockComment = true
                    return@forEachIndexed
                }
                trimmed.startsWith("#") -> return@forEachIndexed
                trimmed.isEmpty()       -> return@forEachIndexed
            }

            REQUIRE_REGEX.find(trimmed)?.let {
                imports.add(ParsedImport(it.groupValues[1], "file", ln)); return@forEachIndexed
            }
            REQUIRE_RELATIVE_REGEX.find(trimmed)?.let {
                imports.add(ParsedImport(it.groupValues[1], "file", ln)); return@forEachIndexed
            }
            INCLUDE_REGEX.find(trimmed)?.let {
                imports.add(ParsedImport(it.groupValues[1], "module", ln)); return@forEachIndexed
            }

            MODULE_REGEX.find(trimmed)?.let {
                // The base indent counts leading spaces and tabs as one column each; findRubyEnd
                // returns a 1-based line number.
                val endLine = findRubyEnd(lines, idx, line.takeWhile { c -> c == ' ' || c == '\t' }.length)
                symbols.add(ParsedSymbol(it.groupValues[1], "module", ln, endLine, trimmed))
                return@forEachIndexed
            }
            CLASS_REGEX.find(trimmed)?.let {
                val endLine = findRubyEnd(lines, idx, line.takeWhile { c -> c == ' ' || c == '\t' }.length)
                symbols.add(ParsedSymbol(it.groupValues[1], "class", ln, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }
            DEF_REGEX.find(trimmed)?.let {
                val endLine = findRubyEnd(lines, idx, line.takeWhile { c -> c == ' ' || c == '\t' }.length)
                symbols.add(ParsedSymbol(it.groupValues[1], "function", ln, endLine, trimmed))
                return@forEachIndexed
            }
            ATTR_REGEX.find(trimmed)?.let {
                // attr_accessor :name, :age is split on commas and stripped of colons, giving two
                // property symbols, name and age, with no end line.
                it.groupValues[1].split(",").forEach { name ->
                    val cleanName = name.trim().replace(":", "")
                    if (cleanName.isNotEmpty())
                        symbols.add(ParsedSymbol(cleanName, "property", ln, null, trimmed))
                }
            }
        }

        // Chunks are built by indentation because Ruby has no braces, and they must exist before
        // call edges and metrics are computed.
        val chunks        = ParserUtils.buildIndentChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges     = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics       = CodeAnalyzer.computeMetrics(content, symbols, chunks)
        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    /**
     * Ruby no tiene llaves; usamos el nivel de indentación + keyword `end` para
     * detectar el fin de un bloque.
     */
    private fun findRubyEnd(lines: List<String>, fromLine: Int, baseIndent: Int): Int {
        val openers = listOf("class", "module", "def", "do", "if", "unless", "case", "begin", "while", "until", "for")
        var depth = 0

        // The scan starts on the declaring line itself, so that line's own keyword brings depth to
        // 1.
        for (i in fromLine until lines.size) {
            val t = lines[i].trim()
            if (t.isEmpty() || t.startsWith("#")) continue

            val indent = lines[i].takeWhile { c -> c == ' ' || c == '\t' }.length
            // A keyword counts only as the line's first word or as the whole line, so modifiers
            // such as return if x are not openers.
            val isOpener = openers.any { kw -> t.startsWith("$kw ") || t == kw }
            val closesSameLine = isOpener && (t.endsWith(" end") || t.endsWith(";end"))
            // A one-line block such as def ping; end ends on its own line.
            if (closesSameLine && i == fromLine) return i + 1
            if (isOpener && !closesSameLine) depth++

            if (t == "end" || t.startsWith("end ") || t.startsWith("end;")) {
                // For def run at indent 2 holding if ok at indent 4, depth goes 1, then 2. The
                // inner end drops it to 1, and the end at indent 2 drops it to 0 and returns its
                // line.
                depth--
                if (depth <= 0 && indent <= baseIndent) return i + 1
            }
        }
        return lines.size
    }
}
