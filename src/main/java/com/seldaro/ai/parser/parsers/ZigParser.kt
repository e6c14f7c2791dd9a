/*
 * Scans Zig source one trimmed line at a time, recording @import targets and declarations
 * (functions, structs, unions, enums, error sets, constants and named tests) through an ordered
 * chain of regexes. For each line, the first pattern that matches decides whether it becomes an
 * import or a symbol, and what kind of symbol. Brace-delimited declarations take their end line
 * from ParserUtils.findClosingBrace. The collected symbols then go through the same chunk,
 * relation, call-edge and metric steps as in TypeScriptParser.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Zig parser - extracts fn, pub fn, struct, union, enum, error sets, and imports.
 */
class ZigParser : LanguageParser {
    override val language: String = "zig"

    companion object {
        private val IMPORT_REGEX = Regex("""@import\s*\(\s*"([^"]+)"\s*\)""")
        private val CONST_IMPORT_REGEX = Regex("""(?:const|var)\s+(\w+)\s*=\s*@import""")
        private val FUNCTION_REGEX = Regex("""^(?:pub\s+)?(?:inline\s+)?fn\s+(\w+)""")
        /**
         * These patterns are unanchored and accept an extern or packed layout, so pub const P =
         * packed struct(u32) { matches; after trimming, local type declarations inside function
         * bodies match as well.
         */
        private val STRUCT_REGEX = Regex("""(?:pub\s+)?const\s+(\w+)\s*=\s*(?:extern\s+|packed\s+)?struct""")
        private val UNION_REGEX = Regex("""(?:pub\s+)?const\s+(\w+)\s*=\s*(?:extern\s+|packed\s+)?union""")
        private val ENUM_REGEX = Regex("""(?:pub\s+)?const\s+(\w+)\s*=\s*enum""")
        /**
         * Any const whose value starts with an error{ set matches, e.g. const E = error{ A, B };.
         */
        private val ERROR_SET_REGEX = Regex("""(?:pub\s+)?const\s+(\w+)\s*=\s*error\s*\{""")
        /**
         * This pattern matches any remaining const, so the struct, union, enum and error-set
         * checks must run before it, or those declarations would be recorded as plain constants;
         * var declarations are never matched.
         */
        private val CONST_REGEX = Regex("""^(?:pub\s+)?const\s+(\w+)""")
        /**
         * Only named tests match; for example, test "adds" { yields adds, while a bare test {
         * block is not recorded.
         */
        private val TEST_REGEX = Regex("""^test\s+"([^"]+)"""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        for ((idx, line) in lines.withIndex()) {
            val lineNum = idx + 1
            val trimmed = line.trim()

            // A comment is skipped only when it fills the whole line; trailing comments stay in
            // the line and can reach the patterns below.
            if (trimmed.startsWith("//") || trimmed.isEmpty()) continue

            // Import via @import
            val importMatch = IMPORT_REGEX.find(trimmed)
            if (importMatch != null) {
                imports.add(ParsedImport(importMatch.groupValues[1], "module", lineNum))
                continue
            }

            // Const import
            val constImportMatch = CONST_IMPORT_REGEX.find(trimmed)
            if (constImportMatch != null) {
                imports.add(ParsedImport(constImportMatch.groupValues[1], "module", lineNum))
                continue
            }

            // Function
            val fnMatch = FUNCTION_REGEX.find(trimmed)
            if (fnMatch != null) {
                // The loop continues into the function body after this point, so const lines
                // inside the body are recorded as constants too.
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(fnMatch.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Struct
            val structMatch = STRUCT_REGEX.find(trimmed)
            if (structMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(structMatch.groupValues[1], "struct", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Union
            val unionMatch = UNION_REGEX.find(trimmed)
            if (unionMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(unionMatch.groupValues[1], "union", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Enum
            val enumMatch = ENUM_REGEX.find(trimmed)
            if (enumMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(enumMatch.groupValues[1], "enum", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Error set
            val errMatch = ERROR_SET_REGEX.find(trimmed)
            if (errMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(errMatch.groupValues[1], "error", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Const
            val constMatch = CONST_REGEX.find(trimmed)
            if (constMatch != null) {
                // No end line is passed, so a constant covers only its declaration line.
                symbols.add(ParsedSymbol(constMatch.groupValues[1], "constant", lineNum, signature = ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Test
            val testMatch = TEST_REGEX.find(trimmed)
            if (testMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                // The trimmed line is used as the signature as it stands, without going through
                // ParserUtils.extractSignature.
                symbols.add(ParsedSymbol(testMatch.groupValues[1], "test", lineNum, endLine, trimmed))
                continue
            }
        }

        // As in TypeScriptParser, chunks are built from the finished symbols and must be ready
        // before the call-edge and metric steps that take them.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val fileMetrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, fileMetrics)
    }
}
