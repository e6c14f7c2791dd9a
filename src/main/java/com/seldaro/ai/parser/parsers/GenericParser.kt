package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Generic fallback parser for languages without a dedicated parser.
 * Uses brace-matching for block detection and regex patterns.
 */
class GenericParser(fallbackLanguage: String) : LanguageParser {

    /**
     * The caller's language name is reported unchanged and used as the key for type-relation
     * extraction.
     */
    override val language = fallbackLanguage

    companion object {
        private val IMPORT_REGEX        = Regex("""^import\s+(.+)$""")
        private val INCLUDE_REGEX       = Regex("""^#include\s+[<"]([^>"]+)[>"]""")
        private val HASH_IMPORT_REGEX   = Regex("""^#import\s+[<"]([^>"]+)[>"]""")
        private val USE_REGEX           = Regex("""^(?:pub\s+)?use\s+(.+);""")
        private val REQUIRE_REGEX       = Regex("""^require\s+['"]([^'"]+)['"]""")
        private val USING_REGEX         = Regex("""^using\s+([\w.]+)\s*;""")
        /**
         * The declaration patterns are not anchored, so the keyword may follow modifiers, e.g.
         * `export class Foo {` or `pub struct Bar {` still match.
         */
        private val CLASS_REGEX         = Regex("""\bclass\s+(\w+)""")
        private val STRUCT_REGEX        = Regex("""\bstruct\s+(\w+)""")
        private val ENUM_REGEX          = Regex("""\benum\s+(\w+)""")
        private val INTERFACE_REGEX     = Regex("""\binterface\s+(\w+)""")
        // Covers: function/def/fn/func + name
        private val FUNCTION_REGEX      = Regex("""\b(?:function|def|fn|func)\s+(\w+)""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines   = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        var inBlockComment = false

        for ((i, rawLine) in lines.withIndex()) {
            val lineNum = i + 1
            val line    = rawLine.trim()

            // Skip comments
            if (inBlockComment) {
                if (line.contains("*/")) inBlockComment = false
                continue
            }
            if (line.startsWith("/*")) {
                if (!line.contains("*/")) inBlockComment = true
                continue
            }
            // `#include`, `#import` and `#define` never enter this branch, so those lines reach
            // the pattern list.
            if (line.startsWith("//") || (line.startsWith("#") && !line.startsWith("#include") && !line.startsWith("#import") && !line.startsWith("#define"))) {
                // A `#` line without a following space is still parsed
                if (line.startsWith("//") || line.startsWith("# ")) continue
            }

            if (line.isEmpty()) continue

            // Imports — try all patterns
            IMPORT_REGEX.find(line)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1].trim(';', '"', ' '), "module", lineNum))
                // Trimming `;`, `"` and spaces from both ends turns `import "fmt";` into `fmt`.
                // return@let yields Unit, which is non-null, so the `?:` chain stops at the first
                // pattern that matches.
                return@let
            } ?: INCLUDE_REGEX.find(line)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1], "file", lineNum))
                return@let
            } ?: HASH_IMPORT_REGEX.find(line)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1], "file", lineNum))
                return@let
            } ?: USE_REGEX.find(line)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1], "symbol", lineNum))
                // USE_REGEX needs a trailing `;`, so `use std::io;` gives `std::io` with kind
                // symbol.
                return@let
            } ?: REQUIRE_REGEX.find(line)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1], "file", lineNum))
                return@let
            } ?: USING_REGEX.find(line)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1], "module", lineNum))
                return@let
            } ?: CLASS_REGEX.find(line)?.let { m ->
                // The end line comes from brace matching only when the line opens a block
                val end = if (line.contains("{")) ParserUtils.findClosingBrace(lines, i) else lineNum
                // Without a `{` on the same line the symbol spans only its own line, e.g. a class
                // whose brace sits on the next line.
                symbols.add(ParsedSymbol(m.groupValues[1], "class", lineNum, end, ParserUtils.extractSignature(line)))
                return@let
            } ?: STRUCT_REGEX.find(line)?.let { m ->
                val end = if (line.contains("{")) ParserUtils.findClosingBrace(lines, i) else lineNum
                symbols.add(ParsedSymbol(m.groupValues[1], "struct", lineNum, end, ParserUtils.extractSignature(line)))
                return@let
            } ?: ENUM_REGEX.find(line)?.let { m ->
                val end = if (line.contains("{")) ParserUtils.findClosingBrace(lines, i) else lineNum
                // Because class is tried first, `enum class Color {` is recorded as class `Color`,
                // not as an enum.
                symbols.add(ParsedSymbol(m.groupValues[1], "enum", lineNum, end, ParserUtils.extractSignature(line)))
                return@let
            } ?: INTERFACE_REGEX.find(line)?.let { m ->
                val end = if (line.contains("{")) ParserUtils.findClosingBrace(lines, i) else lineNum
                symbols.add(ParsedSymbol(m.groupValues[1], "interface", lineNum, end, ParserUtils.extractSignature(line)))
                return@let
            } ?: FUNCTION_REGEX.find(line)?.let { m ->
                val end = if (line.contains("{")) ParserUtils.findClosingBrace(lines, i) else lineNum
                // `def` also matches a line like `def run(x):`, which has no `{` and so gets its
                // own line as its end.
                symbols.add(ParsedSymbol(m.groupValues[1], "function", lineNum, end, ParserUtils.extractSignature(line)))
                return@let
            }
        }

        // Chunk text comes from the same raw lines and the symbol spans gathered above.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        return LanguageParseResult(
            symbols       = symbols,
            imports       = imports,
            chunks        = chunks,
            typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language),
            callEdges     = CodeAnalyzer.extractCallEdges(symbols, chunks),
            metrics       = CodeAnalyzer.computeMetrics(content, symbols, chunks)
        )
    }
}
