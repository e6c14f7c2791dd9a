/*
 * Scans Dart source line by line: quoted import directives become "module" imports, export, part
 * and part-of directives become "file" imports, and classes, mixins, extensions, enums, typedefs
 * and brace-bodied functions become symbols. Patterns are tried in a fixed order and the first
 * match ends that line's checks through continue. Block comments are tracked with a flag across
 * lines. The collected symbols then go to ParserUtils.buildBraceChunks and CodeAnalyzer, whose
 * results are bundled into one LanguageParseResult.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Dart parser.
 */
class DartParser : LanguageParser {

    override val language = "dart"

    companion object {
        /**
         * Only the quoted URI is captured, so "import 'package:app/a.dart' as a;" yields
         * "package:app/a.dart".
         */
        private val IMPORT_REGEX = Regex("""^import\s+['"]([^'"]+)['"]""")
        /**
         * For "part of 'a.dart'" the "part" branch fails on "of" and the regex backtracks to the
         * "part of" branch; an unquoted library name after "part of" does not match.
         */
        private val EXPORT_PART_REGEX = Regex("""^(?:export|part|part of)\s+['"]([^'"]+)['"]""")
        /**
         * The only modifier accepted before class is abstract.
         */
        private val CLASS_DECL_REGEX = Regex("""^(?:abstract\s+)?class\s+(\w+)""")
        private val MIXIN_REGEX = Regex("""^mixin\s+(\w+)""")
        private val EXTENSION_REGEX = Regex("""^extension\s+(\w+)""")
        private val ENUM_REGEX = Regex("""^enum\s+(\w+)""")
        private val TYPEDEF_REGEX = Regex("""^typedef\s+(\w+)""")
        /**
         * At most one leading token is allowed before the name: static, a Future or Stream type
         * with one generic argument, or a single word with optional generics; "Future<void>
         * load(String id) async {" captures load.
         */
        private val FUNCTION_REGEX = Regex("""^(?:static\s+|Future\s*<[^>]*>\s+|Stream\s*<[^>]*>\s+|(?:\w+(?:<[^>]*>)?\s+))?(\w+)\s*\(""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        var inMultiComment = false

        for ((i, line) in lines.withIndex()) {
            val lineNum = i + 1
            val t = line.trim()
            if (inMultiComment) { if (t.contains("*/")) inMultiComment = false; continue }
            if (t.startsWith("/*")) { if (!t.contains("*/")) inMultiComment = true; continue }
            if (t.startsWith("//") || t.isEmpty()) continue

            IMPORT_REGEX.find(t)?.let { match -> imports.add(ParsedImport(name = match.groupValues[1], kind = "module", lineNumber = lineNum)); continue }
            EXPORT_PART_REGEX.find(t)?.let { match -> imports.add(ParsedImport(name = match.groupValues[1], kind = "file", lineNumber = lineNum)); continue }
            CLASS_DECL_REGEX.find(t)?.let { match ->
                val end = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name = match.groupValues[1], kind = "class", lineNumber = lineNum, endLine = end, signature = ParserUtils.extractSignature(t)))
                continue
            }
            MIXIN_REGEX.find(t)?.let { match ->
                val end = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name = match.groupValues[1], kind = "mixin", lineNumber = lineNum, endLine = end, signature = ParserUtils.extractSignature(t)))
                continue
            }
            EXTENSION_REGEX.find(t)?.let { match ->
                val end = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name = match.groupValues[1], kind = "extension", lineNumber = lineNum, endLine = end, signature = ParserUtils.extractSignature(t)))
                continue
            }
            ENUM_REGEX.find(t)?.let { match ->
                val end = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name = match.groupValues[1], kind = "enum", lineNumber = lineNum, endLine = end, signature = ParserUtils.extractSignature(t)))
                continue
            }
            TYPEDEF_REGEX.find(t)?.let { match ->
                symbols.add(ParsedSymbol(name = match.groupValues[1], kind = "typealias", lineNumber = lineNum, signature = t))
                continue
            }
            FUNCTION_REGEX.find(t)?.let { match ->
                val name = match.groupValues[1]
                // A '{' must be on the same line, so arrow-bodied functions and plain calls like
                // "print(x);" are dropped, and "if (x) {" matches the pattern but is rejected
                // through the keyword list.
                if (name !in listOf("if", "for", "while", "switch", "catch", "return", "new", "const", "final", "var", "else") && t.contains("{")) {
                    val end = ParserUtils.findClosingBrace(lines, i)
                    symbols.add(ParsedSymbol(name = name, kind = "function", lineNumber = lineNum, endLine = end, signature = ParserUtils.extractSignature(t)))
                }
            }
        }
        // Chunks need the complete symbol list and are then shared by call-edge extraction and
        // metrics.
        val chunks        = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges     = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics       = CodeAnalyzer.computeMetrics(content, symbols, chunks)
        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }
}
