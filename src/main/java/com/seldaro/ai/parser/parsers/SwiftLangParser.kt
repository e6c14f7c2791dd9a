/*
 * Extracts imports, extensions, type declarations, functions and properties from Swift source one
 * trimmed line at a time, skipping blank lines and comments. Patterns are tried in a fixed order
 * and the first match wins, so extensions are caught before type declarations and types before
 * functions. Type kinds come from detectSwiftTypeKind, and the symbols then feed
 * ParserUtils.buildBraceChunks and the CodeAnalyzer steps.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class SwiftLangParser : LanguageParser {
    override val language = "swift"

    companion object {
        /**
         * An optional kind keyword is skipped: 'import struct Foundation.Date' gives
         * Foundation.Date.
         */
        private val IMPORT_REGEX = Regex("""^import\s+(?:(?:struct|class|enum|protocol|func|var|let|typealias)\s+)?(\S+)""")
        private val EXTENSION_REGEX = Regex("""^(?:public\s+|private\s+|internal\s+|fileprivate\s+|open\s+)?extension\s+(\w+)""")
        private val TYPE_DECL_REGEX = Regex("""^(?:(?:public|private|internal|fileprivate|open|final)\s+)*(?:class|struct|enum|protocol|actor)\s+(\w+)""")
        /**
         * Not anchored, so 'func name' is found anywhere on the line: 'nonisolated func run()'
         * gives run although nonisolated is not in the modifier list.
         */
        private val FUNCTION_REGEX = Regex("""(?:(?:static|class|mutating|override|public|private|internal|fileprivate|open|@\w+(?:\([^)]*\))?)\s+)*func\s+(\w+)""")
        private val PROPERTY_REGEX = Regex("""^(?:(?:static|class|override|public|private|internal|fileprivate|open|lazy|weak|unowned)\s+)*(?:let|var)\s+(\w+)""")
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
            if (trimmed.startsWith("//")) continue; if (trimmed.isEmpty()) continue
            IMPORT_REGEX.find(trimmed)?.let { imports.add(ParsedImport(it.groupValues[1], "module", lineNum)); continue }
            EXTENSION_REGEX.find(trimmed)?.let { symbols.add(ParsedSymbol(it.groupValues[1], "extension", lineNum, ParserUtils.findClosingBrace(lines, lineIdx), ParserUtils.extractSignature(trimmed))); continue }
            // Type declarations always seek a closing brace; the regex supplies the name and
            // detectSwiftTypeKind the kind.
            TYPE_DECL_REGEX.find(trimmed)?.let { m -> val kind = detectSwiftTypeKind(trimmed); symbols.add(ParsedSymbol(m.groupValues[1], kind, lineNum, ParserUtils.findClosingBrace(lines, lineIdx), ParserUtils.extractSignature(trimmed))); continue }
            // A protocol requirement such as 'func f()' with no { ends on its own line.
            FUNCTION_REGEX.find(trimmed)?.let { m -> val endLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, lineIdx) else lineNum; symbols.add(ParsedSymbol(m.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed))); continue }
            PROPERTY_REGEX.find(trimmed)?.let { symbols.add(ParsedSymbol(it.groupValues[1], "property", lineNum, null, ParserUtils.extractSignature(trimmed))); continue }
        }
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        return LanguageParseResult(symbols, imports, chunks, CodeAnalyzer.extractTypeRelations(symbols, language), CodeAnalyzer.extractCallEdges(symbols, chunks), CodeAnalyzer.computeMetrics(content, symbols, chunks))
    }

    // Picks the declared kind by keyword, defaulting to "class".
    private fun detectSwiftTypeKind(line: String): String = when {
        // Keywords are searched anywhere in the line in this order, so 'public struct Point:
        // Equatable {' gives struct.
        Regex("""\bprotocol\b""").containsMatchIn(line) -> "protocol"; Regex("""\bstruct\b""").containsMatchIn(line) -> "struct"; Regex("""\benum\b""").containsMatchIn(line) -> "enum"
        Regex("""\bactor\b""").containsMatchIn(line) -> "actor"; else -> "class"
    }
}
